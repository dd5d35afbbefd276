/* Stand-in for the vendor PHP engine API (com.ibm.phpj), which cannot be had. It runs no PHP. */
package com.ibm.phpj.xapi;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import com.ibm.phpj.xapi.array.XAPIArray;
import com.ibm.phpj.xapi.types.XAPIObject;
import com.ibm.phpj.xapi.types.XAPIString;
import com.ibm.phpj.xapi.types.XAPIValue;
import com.ibm.phpj.xapi.types.XAPIValueType;

/**
 * The arguments of one call and its return value. Arguments given as Java values become PHP values:
 * a String a PHP string, a Map, List or Object[] a PHP array (recursively).
 */
public class RuntimeContext {
    private final List<Object> arguments = new ArrayList<Object>();
    private Object returnValue;

    RuntimeContext(Object[] args) {
        if (args != null) {
            for (Object arg : args) {
                arguments.add(toPHP(arg));
            }
        }
    }

    static Object toPHP(Object value) {
        if (value instanceof String) {
            return new XAPIString((String) value);
        }
        if (value instanceof Long || value instanceof Short || value instanceof Byte) {
            return ((Number) value).intValue();
        }
        if (value instanceof Float) {
            return ((Float) value).doubleValue();
        }
        if (value instanceof Map || value instanceof Collection || value instanceof Object[]) {
            XAPIArray array = new XAPIArray();
            if (value instanceof Map) {
                for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                    array.put(e.getKey(), toPHP(e.getValue()));
                }
            } else {
                for (Object v : value instanceof Object[] ? java.util.Arrays.asList((Object[]) value) : (Collection<?>) value) {
                    array.putAtTail(toPHP(v));
                }
            }
            return array;
        }
        return value;
    }

    private Object arg(int i) {
        return i < arguments.size() ? arguments.get(i) : null;
    }

    public int countArguments() {
        return arguments.size();
    }

    public Object getArgument(int i) {
        return arg(i);
    }

    public XAPIValueType getArgumentType(int i) {
        return new XAPIValue(arg(i)).getType();
    }

    public XAPIValue getValueArgument(int i) {
        return new XAPIValue(arg(i));
    }

    public XAPIString getStringArgument(int i) {
        return arg(i) instanceof XAPIString ? (XAPIString) arg(i) : new XAPIValue(arg(i)).getString();
    }

    public boolean getBooleanArgument(int i) {
        return new XAPIValue(arg(i)).getBoolean();
    }

    public Integer getIntegerArgument(int i) {
        return new XAPIValue(arg(i)).getInteger();
    }

    public Double getDoubleArgument(int i) {
        return new XAPIValue(arg(i)).getDouble();
    }

    public XAPIArray getArrayArgument(int i) {
        return new XAPIValue(arg(i)).getArray();
    }

    public XAPIObject getObjectArgument(int i) {
        return arg(i) instanceof XAPIObject ? (XAPIObject) arg(i) : null;
    }

    public XAPIArray createArray() {
        return new XAPIArray();
    }

    public void setReturnValue(Object value) {
        this.returnValue = value;
    }

    public Object getReturnValue() {
        return returnValue;
    }
}
