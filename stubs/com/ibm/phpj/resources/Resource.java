/* Stand-in for the vendor PHP engine API (com.ibm.phpj), which cannot be had. It runs no PHP. */
package com.ibm.phpj.resources;

/** A PHP resource; its implementation is the Java object behind it (a stream, a stream context). */
public class Resource {
    private final Object implementation;

    public Resource(Object implementation) {
        this.implementation = implementation;
    }

    public Object getImplementation() {
        return implementation;
    }
}
