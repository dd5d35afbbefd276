/* Stand-in for the vendor PHP engine API (com.ibm.phpj), which cannot be had. It runs no PHP. */
package com.ibm.phpj.reflection;

/** The definition of a PHP class the host registers. */
public class ClassInformation {
    private final String name;
    private final XAPIMethod[] methods;

    public ClassInformation(String name, XAPIMethod... methods) {
        this.name = name;
        this.methods = methods;
    }

    public String getName() {
        return name;
    }

    public XAPIMethod[] getMethodInformation() {
        return methods;
    }
}
