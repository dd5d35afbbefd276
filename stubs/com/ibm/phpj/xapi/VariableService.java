/* Stand-in for the vendor PHP engine API (com.ibm.phpj), which cannot be had. It runs no PHP. */
package com.ibm.phpj.xapi;

import java.util.EnumMap;
import java.util.Map;

import com.ibm.phpj.xapi.array.XAPIArray;
import com.ibm.phpj.xapi.types.XAPIString;

public class VariableService {
    private final Map<VariableScope, ScriptVariables> scopes = new EnumMap<VariableScope, ScriptVariables>(VariableScope.class);

    public synchronized ScriptVariables getVariables(VariableScope scope) {
        return scopes.computeIfAbsent(scope, s -> new ScriptVariables());
    }

    public XAPIString createString(String value) {
        return new XAPIString(value);
    }

    public XAPIArray createArray() {
        return new XAPIArray();
    }

    public void setString(VariableScope scope, String name, String value, int flags) {
        getVariables(scope).put(name, createString(value));
    }

    /** Drops the variables of a finished request. */
    public synchronized void clear() {
        for (ScriptVariables variables : scopes.values()) {
            variables.clear();
        }
    }
}
