/* Stand-in for the vendor PHP engine API (com.ibm.phpj), which cannot be had. It runs no PHP. */
package com.ibm.phpj.reflection;

/** A kind of object callback a registered class asks for. */
public class XAPIObjectCallbackType {
}
