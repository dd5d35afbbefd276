/*
 * Converts PHP values from the runtime into plain Java values. Scalars become boxed numbers,
 * booleans and Strings, arrays go through JSONUtils into Java collections, and objects yield their
 * native object. The two array-to-map methods turn every key into a String, and toJava is the
 * shared step for nested values.
 */
package zero.resource.php.utils;

import com.ibm.phpj.xapi.RuntimeServices;
import com.ibm.phpj.xapi.array.XAPIArray;
import com.ibm.phpj.xapi.types.XAPIObject;
import com.ibm.phpj.xapi.types.XAPIString;
import com.ibm.phpj.xapi.types.XAPIValue;
import com.ibm.phpj.xapi.types.XAPIValueType;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import zero.json.JSONUtils;

/** Converts PHP values to the Java values of the resource model. */
public class ObjectUtils {

    /** A PHP array as a map of String keys; nested arrays become lists or maps, objects their native object. */
    public static Map<String, Object> XAPIArrayToStringObjectMap(RuntimeServices runtimeServices, XAPIArray array) {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        for (Iterator<Object> keys = array.iterator(); keys.hasNext();) {
            Object key = keys.next();
            // Keys become Strings, so integer index 0 becomes "0"; each value is fetched as Mixed
            // and passed through toJava.
            map.put(String.valueOf(key), toJava(array.get(key, false, XAPIValueType.Mixed)));
        }
        return map;
    }

    /** A PHP array as a map of String keys to the values as Strings. */
    public static Map<String, String> XAPIArrayToStringStringMap(RuntimeServices runtimeServices, XAPIArray array) {
        Map<String, String> map = new LinkedHashMap<String, String>();
        for (Iterator<Object> keys = array.iterator(); keys.hasNext();) {
            Object key = keys.next();
            // Each value is requested as a String and read as an XAPIString.
            map.put(String.valueOf(key), ((XAPIString) array.get(key, false, XAPIValueType.String)).getString());
        }
        return map;
    }

    public static Object convertToObject(RuntimeServices runtimeServices, XAPIValue value) {
        // Scalar types return directly; anything else, such as an array or object, goes through
        // getObject to toJava.
        switch (value.getType()) {
        case Integer:
            return value.getInteger();
        case Double:
            return value.getDouble();
        case Boolean:
            return value.getBoolean();
        case String:
            return value.getString().getString();
        case Null:
            return null;
        default:
            return toJava(value.getObject());
        }
    }

    private static Object toJava(Object value) {
        if (value instanceof XAPIArray) {
            // Nested arrays get the same conversion that PHPAtomUtils applies to Atom output.
            return JSONUtils.makeJsonCompatible((XAPIArray) value, true);
        }
        if (value instanceof XAPIString) {
            return ((XAPIString) value).getString();
        }
        if (value instanceof XAPIObject) {
            return ((XAPIObject) value).getNativeObject();
        }
        // Values of any other kind are returned unchanged.
        return value;
    }
}
