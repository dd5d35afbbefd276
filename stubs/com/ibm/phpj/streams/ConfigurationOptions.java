/* Stand-in for the vendor PHP engine API (com.ibm.phpj), which cannot be had. It runs no PHP. */
package com.ibm.phpj.streams;

/** How a stream is opened. */
public class ConfigurationOptions {
    private boolean persistent;

    public boolean getPersistent() {
        return persistent;
    }
}
