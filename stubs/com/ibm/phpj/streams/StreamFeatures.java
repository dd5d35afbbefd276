/* Stand-in for the vendor PHP engine API (com.ibm.phpj), which cannot be had. It runs no PHP. */
package com.ibm.phpj.streams;

/** What the streams of a type can do. */
public class StreamFeatures {
    private boolean read, write, lock, peek, translate, truncate;

    public StreamFeatures setRead(boolean read) {
        this.read = read;
        return this;
    }

    public StreamFeatures setWrite(boolean write) {
        this.write = write;
        return this;
    }

    public StreamFeatures setLock(boolean lock) {
        this.lock = lock;
        return this;
    }

    public StreamFeatures setPeek(boolean peek) {
        this.peek = peek;
        return this;
    }

    public StreamFeatures setTranslate(boolean translate) {
        this.translate = translate;
        return this;
    }

    public StreamFeatures setTruncate(boolean truncate) {
        this.truncate = truncate;
        return this;
    }
}
