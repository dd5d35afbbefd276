/* Stand-in for the vendor PHP engine API (com.ibm.phpj), which cannot be had. It runs no PHP. */
package com.ibm.phpj.reflection;

/** The definition of a PHP class the host registers. */
public class ClassInformation {
    private final String name;

    public ClassInformation(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
