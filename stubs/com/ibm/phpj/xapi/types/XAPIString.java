/* Stand-in for the vendor PHP engine API (com.ibm.phpj), which cannot be had. It runs no PHP. */
package com.ibm.phpj.xapi.types;

import java.nio.charset.StandardCharsets;

/** A PHP string. */
public class XAPIString {
    private final String value;

    public XAPIString(String value) {
        this.value = value == null ? "" : value;
    }

    public String getString() {
        return value;
    }

    public byte[] getBinaryString() {
        return value.getBytes(StandardCharsets.UTF_8);
    }

    /** A PHP string used where text is wanted is its text. */
    public String toString() {
        return value;
    }
}
