/* Stand-in for the vendor PHP engine API (com.ibm.phpj), which cannot be had. It runs no PHP. */
package com.ibm.phpj.xapi;

import java.io.PrintStream;

/** Where the script output (echo, print, displayed errors) goes. */
public class OutputService {
    private PrintStream out;

    public void setOutputStream(PrintStream out) {
        this.out = out;
    }

    public void flush() {
        if (out != null) {
            out.flush();
        }
    }

    public void write(String text) {
        if (out != null) {
            out.print(text);
        }
    }
}
