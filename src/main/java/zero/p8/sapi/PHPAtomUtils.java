package zero.p8.sapi;

import com.ibm.phpj.xapi.array.XAPIArray;

import zero.json.JSONUtils;

/**
 * Converts a PHP array stored at /request/atom/output into the maps and lists the Atom view
 * encodes (a feed or an entry as a map of its elements).
 */
public class PHPAtomUtils {

    public static Object convertArray(XAPIArray array) {
        return JSONUtils.makeJsonCompatible(array, true);
    }
}
