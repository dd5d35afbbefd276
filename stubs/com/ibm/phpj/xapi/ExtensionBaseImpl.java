/* Stand-in for the vendor PHP engine API (com.ibm.phpj), which cannot be had. It runs no PHP. */
package com.ibm.phpj.xapi;

/** Base of a class of PHP functions; the runtime that loads it gives it its services. */
public abstract class ExtensionBaseImpl {
    private RuntimeServices runtimeServices;

    void setRuntimeServices(RuntimeServices runtimeServices) {
        this.runtimeServices = runtimeServices;
    }

    public RuntimeServices getRuntimeServices() {
        return runtimeServices;
    }
}
