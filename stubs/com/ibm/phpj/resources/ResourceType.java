/* Stand-in for the vendor PHP engine API (com.ibm.phpj), which cannot be had. It runs no PHP. */
package com.ibm.phpj.resources;

import com.ibm.phpj.streams.FileStream;

/** A kind of PHP resource, such as "stream". */
public class ResourceType {
    private final String name;

    public ResourceType(String name) {
        this.name = name;
    }

    public Resource createResource(Object owner, boolean persistent, FileStream stream, Object destructor) {
        return new Resource(stream);
    }

    public String toString() {
        return name;
    }
}
