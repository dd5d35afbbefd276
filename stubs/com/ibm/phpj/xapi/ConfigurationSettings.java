/* Stand-in for the vendor PHP engine API (com.ibm.phpj), which cannot be had. It runs no PHP. */
package com.ibm.phpj.xapi;

/** Settings the host gives the runtime. */
public class ConfigurationSettings {
    private String sapiName;
    private String sapiPrettyName;

    public void setSAPIName(String sapiName) {
        this.sapiName = sapiName;
    }

    public void setSAPIPrettyName(String sapiPrettyName) {
        this.sapiPrettyName = sapiPrettyName;
    }

    public String toString() {
        return sapiName + " (" + sapiPrettyName + ")";
    }
}
