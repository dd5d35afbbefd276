/* Stand-in for the vendor PHP engine API (com.ibm.phpj), which cannot be had. It runs no PHP. */
package com.ibm.phpj.streams;

import java.io.InputStream;
import java.io.OutputStream;

/** An open PHP stream over a Java input or output stream; fread/fwrite go to it. */
public class FileStream {
    private final InputStream in;
    private final OutputStream out;
    private final String url;
    private final String mode;

    FileStream(InputStream in, OutputStream out, String url, String mode) {
        this.in = in;
        this.out = out;
        this.url = url;
        this.mode = mode;
    }

    public InputStream getInputStream() {
        return in;
    }

    public OutputStream getOutputStream() {
        return out;
    }

    public String toString() {
        return url + " (" + mode + ")";
    }
}
