/* Stand-in for the vendor PHP engine API (com.ibm.phpj), which cannot be had. It runs no PHP. */
package com.ibm.phpj.xapi.types;

import com.ibm.phpj.reflection.XAPIClass;

/** A PHP object; the Java object behind it, if any, is its native object. */
public class XAPIObject {
    private final XAPIClass phpClass;
    private Object nativeObject;

    public XAPIObject(XAPIClass phpClass) {
        this.phpClass = phpClass;
    }

    public Object getNativeObject() {
        return nativeObject;
    }

    public void setNativeObject(Object nativeObject) {
        this.nativeObject = nativeObject;
    }
}
