/* Stand-in for the vendor PHP engine API (com.ibm.phpj), which cannot be had. It runs no PHP. */
package com.ibm.phpj.reflection;

/** A PHP class defined in the runtime. */
public class XAPIClass {
    private final String name;
    private final XAPIMethod[] methods;
    private final XAPIMethod[] constructors;

    public XAPIClass(String name, XAPIMethod[] methods, XAPIMethod[] constructors) {
        this.name = name;
        this.methods = methods;
        this.constructors = constructors;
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
}
