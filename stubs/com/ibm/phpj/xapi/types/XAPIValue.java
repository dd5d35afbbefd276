/* Stand-in for the vendor PHP engine API (com.ibm.phpj), which cannot be had. It runs no PHP. */
package com.ibm.phpj.xapi.types;

import com.ibm.phpj.resources.Resource;
import com.ibm.phpj.xapi.array.XAPIArray;

/** A PHP value of any type, read as the type asked for with PHP conversion rules. */
public class XAPIValue {
    private final Object value;

    public XAPIValue(Object value) {
        this.value = value instanceof XAPIString ? ((XAPIString) value).getString() : value;
    }

    public XAPIValueType getType() {
        if (value == null) {
            return XAPIValueType.Null;
        }
        if (value instanceof String || value instanceof byte[]) {
            return XAPIValueType.String;
        }
        if (value instanceof Boolean) {
            return XAPIValueType.Boolean;
        }
        if (value instanceof Double || value instanceof Float) {
            return XAPIValueType.Double;
        }
        if (value instanceof Number) {
            return XAPIValueType.Integer;
        }
        if (value instanceof XAPIArray) {
            return XAPIValueType.Array;
        }
        if (value instanceof Resource) {
            return XAPIValueType.Resource;
        }
        return XAPIValueType.Object;
    }

    public int getInteger() {
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (value instanceof Boolean) {
            return ((Boolean) value) ? 1 : 0;
        }
        if (value instanceof String) {
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("^\\s*[+-]?\\d+").matcher((String) value);
            // A run of digits past the int range, such as "9999999999", makes Integer.parseInt
            // throw NumberFormatException here rather than give a number.
            return m.find() ? Integer.parseInt(m.group().trim()) : 0;
        }
        return value == null ? 0 : 1;
    }

    public double getDouble() {
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof String) {
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("^\\s*[+-]?(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?").matcher((String) value);
            return m.find() ? Double.parseDouble(m.group().trim()) : 0;
        }
        return getInteger();
    }

    public Boolean getBoolean() {
        if (value == null) {
            return false;
        }
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue() != 0;
        }
        if (value instanceof String) {
            return !("".equals(value) || "0".equals(value));
        }
        if (value instanceof XAPIArray) {
            return ((XAPIArray) value).count(false) > 0;
        }
        return true;
    }

    public XAPIString getString() {
        if (value == null) {
            return new XAPIString("");
        }
        if (value instanceof Boolean) {
            return new XAPIString((Boolean) value ? "1" : "");
        }
        if (value instanceof byte[]) {
            return new XAPIString(new String((byte[]) value, java.nio.charset.StandardCharsets.UTF_8));
        }
        if (value instanceof XAPIArray) {
            return new XAPIString("Array");
        }
        // A Double goes through String.valueOf, so 1.0 gives "1.0" and 1e20 gives "1.0E20", where
        // PHP prints "1" and "1.0E+20".
        return new XAPIString(String.valueOf(value));
    }

    public XAPIArray getArray() {
        return value instanceof XAPIArray ? (XAPIArray) value : null;
    }

    public Object getObject() {
        return value;
    }

    public String toString() {
        return getString().getString();
    }
}
