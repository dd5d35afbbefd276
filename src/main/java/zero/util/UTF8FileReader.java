/*
 * Reads a file's bytes decoded as UTF-8, whatever the platform default charset; a missing file
 * throws FileNotFoundException at construction.
 */
package zero.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/** Reads a file as UTF-8. */
public class UTF8FileReader extends InputStreamReader {

    public UTF8FileReader(File file) throws FileNotFoundException {
        super(new FileInputStream(file), StandardCharsets.UTF_8);
    }
}
