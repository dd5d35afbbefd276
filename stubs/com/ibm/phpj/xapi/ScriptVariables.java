/* Stand-in for the vendor PHP engine API (com.ibm.phpj), which cannot be had. It runs no PHP. */
package com.ibm.phpj.xapi;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.ibm.phpj.xapi.types.XAPIValueCallback;

/**
 * The variables of one scope. A variable set with a callback is resolved on its first read; a Java
 * Map or List the callback returns becomes a PHP array.
 */
public class ScriptVariables {
    private final Map<String, Object> values = new ConcurrentHashMap<String, Object>();
    private final Map<String, XAPIValueCallback> callbacks = new ConcurrentHashMap<String, XAPIValueCallback>();

    public void set(String name, XAPIValueCallback callback, boolean global, int flags) {
        values.remove(name);
        callbacks.put(name, callback);
    }

    void put(String name, Object value) {
        callbacks.remove(name);
        values.put(name, value);
    }

    /** The value of a variable, or null when it is unset. */
    public Object get(String name) {
        Object value = values.get(name);
        if (value == null && callbacks.containsKey(name)) {
            Object resolved = callbacks.get(name).resolveValue(name);
            if (resolved != null) {
                value = RuntimeContext.toPHP(resolved);
                values.put(name, value);
            }
        }
        return value;
    }

    void clear() {
        values.clear();
        callbacks.clear();
    }
}
