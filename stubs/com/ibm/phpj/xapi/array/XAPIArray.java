/* Stand-in for the vendor PHP engine API (com.ibm.phpj), which cannot be had. It runs no PHP. */
package com.ibm.phpj.xapi.array;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import com.ibm.phpj.xapi.types.XAPIString;
import com.ibm.phpj.xapi.types.XAPIValue;
import com.ibm.phpj.xapi.types.XAPIValueType;

/**
 * A PHP array: an ordered map whose keys are Integers or Strings. A String key written as a
 * decimal integer is stored as that Integer, as PHP does; putAtTail uses the next integer key.
 * Strings are held as Java Strings, a Java Object[] put in becomes a nested PHP array.
 */
public class XAPIArray {
    private final LinkedHashMap<Object, Object> map = new LinkedHashMap<Object, Object>();
    private int nextIndex = 0;

    public XAPIArray() {
    }

    private static Object normalizeKey(Object key) {
        if (key instanceof XAPIString) {
            key = ((XAPIString) key).getString();
        }
        if (key instanceof String && ((String) key).matches("-?(0|[1-9][0-9]{0,8})")) {
            return Integer.valueOf((String) key);
        }
        if (key instanceof Number) {
            return ((Number) key).intValue();
        }
        if (key instanceof Boolean) {
            return ((Boolean) key) ? 1 : 0;
        }
        return key == null ? "" : key;
    }

    private static Object normalizeValue(Object value) {
        if (value instanceof XAPIString) {
            return ((XAPIString) value).getString();
        }
        if (value instanceof Object[]) {
            XAPIArray nested = new XAPIArray();
            nested.copyInArray((Object[]) value);
            return nested;
        }
        return value;
    }

    public void put(Object key, Object value) {
        Object k = normalizeKey(key);
        map.put(k, normalizeValue(value));
        if (k instanceof Integer && (Integer) k >= nextIndex) {
            nextIndex = (Integer) k + 1;
        }
    }

    public void putAtTail(Object value) {
        put(nextIndex, value);
    }

    /** The array itself, as a live map. */
    public Map getMap() {
        return map;
    }

    /** The value at a key, converted to the type asked for (Mixed: as held). */
    public Object get(Object key, boolean createIfMissing, XAPIValueType type) {
        Object k = normalizeKey(key);
        if (createIfMissing && !map.containsKey(k)) {
            put(k, type == XAPIValueType.Array ? new XAPIArray() : null);
        }
        Object value = map.get(k);
        XAPIValue v = new XAPIValue(value);
        switch (type) {
        case String:
            return v.getString();
        case Integer:
            return v.getInteger();
        case Double:
            return v.getDouble();
        case Boolean:
            return v.getBoolean();
        case Array:
            return v.getArray();
        case Null:
            return null;
        default:
            return value;
        }
    }

    /** The keys, in order. */
    public Iterator<Object> iterator() {
        return new ArrayList<Object>(map.keySet()).iterator();
    }

    public XAPIArrayPosition getPosition() {
        return new XAPIArrayPosition(this);
    }

    public int count(boolean recursive) {
        int n = map.size();
        if (recursive) {
            for (Object value : map.values()) {
                if (value instanceof XAPIArray) {
                    n += ((XAPIArray) value).count(true);
                }
            }
        }
        return n;
    }

    public void copyIn(Map values) {
        for (Object entry : values.entrySet()) {
            put(((Map.Entry) entry).getKey(), ((Map.Entry) entry).getValue());
        }
    }

    public void copyInArray(Object[] values) {
        for (Object value : values) {
            putAtTail(value);
        }
    }

    /** A Java copy: a map in the same order; with deep, nested arrays are copied out too. */
    public Object copyOut(boolean deep) {
        LinkedHashMap<Object, Object> copy = new LinkedHashMap<Object, Object>();
        for (Map.Entry<Object, Object> entry : map.entrySet()) {
            Object value = entry.getValue();
            copy.put(entry.getKey(), deep && value instanceof XAPIArray ? ((XAPIArray) value).copyOut(true) : value);
        }
        return copy;
    }

    public String toString() {
        return map.toString();
    }
}
