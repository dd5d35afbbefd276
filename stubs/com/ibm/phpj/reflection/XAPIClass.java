/* Stand-in for the vendor PHP engine API (com.ibm.phpj), which cannot be had. It runs no PHP. */
package com.ibm.phpj.reflection;

/** A PHP class defined in the runtime. */
public class XAPIClass {
    private final String name;
    private final XAPIMethod[] methods;
    private final XAPIMethod[] constructors;
    private final XAPIObjectCallbacksBaseImpl callbacks;

    public XAPIClass(String name, XAPIMethod[] methods, XAPIMethod[] constructors, XAPIObjectCallbacksBaseImpl callbacks) {
        this.name = name;
        this.methods = methods;
        this.constructors = constructors;
        this.callbacks = callbacks;
    }

    public String getName() {
        return name;
    }

    public XAPIMethod[] getMethods() {
        return methods;
    }

    public XAPIMethod[] getConstructors() {
        return constructors;
    }

    /** The Java callbacks behind the class, if it is defined by them; else null. */
    public XAPIObjectCallbacksBaseImpl getCallbacks() {
        return callbacks;
    }
}
