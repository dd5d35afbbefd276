/* Stand-in for the vendor PHP engine API (com.ibm.phpj), which cannot be had. It runs no PHP. */
package com.ibm.phpj.xapi.types;

public enum XAPIValueType {
    Boolean, Double, String, Integer, Array, Null, Object, Resource, Mixed
}
