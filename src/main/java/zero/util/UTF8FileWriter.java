/*
 * Writes characters to a file encoded as UTF-8, whatever the platform default; FileOutputStream
 * creates or truncates the file at construction.
 */
package zero.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;

/** Writes a file as UTF-8. */
public class UTF8FileWriter extends OutputStreamWriter {

    public UTF8FileWriter(File file) throws FileNotFoundException {
        super(new FileOutputStream(file), StandardCharsets.UTF_8);
    }
}
