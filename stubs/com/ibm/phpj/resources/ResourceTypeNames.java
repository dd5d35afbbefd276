/* Stand-in for the vendor PHP engine API (com.ibm.phpj), which cannot be had. It runs no PHP. */
package com.ibm.phpj.resources;

public class ResourceTypeNames {

    public static String getResourceTypeName(boolean persistent) {
        return persistent ? "persistent stream" : "stream";
    }
}
