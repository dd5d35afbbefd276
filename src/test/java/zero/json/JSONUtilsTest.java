/*
 * Checks JSONUtils conversions between PHP arrays (XAPIArray) and Java lists and maps. An array
 * counts as indexed when its keys are 0 to n-1 in insertion order. Indexed arrays become lists,
 * and other arrays become maps with string keys. makeP8Compatible turns maps back into arrays, and
 * a numeric string key becomes an integer key.
 */
package zero.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.ibm.phpj.sapi.RuntimeFactory;
import com.ibm.phpj.xapi.RuntimeContext;
import com.ibm.phpj.xapi.RuntimeServices;
import com.ibm.phpj.xapi.array.XAPIArray;

import zero.util.MapFactory;

public class JSONUtilsTest {

    @Test
    public void phpArraysBecomeListsAndMapsAndBack() throws Exception {
        RuntimeServices rs = RuntimeFactory.createRuntime(RuntimeFactory.createConfigurationService(), true).getRuntimeServices();
        // PHP: array("name" => "ann", "tags" => array("a", "b"), 7 => true)
        RuntimeContext ctx = rs.getInvocationService().createRuntimeContext(
                new Object[] { MapFactory.create("name", "ann", "tags", Arrays.asList("a", "b"), "7", true) }, null);
        // The runtime context turns the Java map argument into a PHP array, which is read back
        // here as argument 0.
        XAPIArray php = ctx.getArrayArgument(0);

        Map<?, ?> map = (Map<?, ?>) JSONUtils.makeJsonCompatible(php, true);
        assertEquals("ann", map.get("name"));
        assertEquals(Arrays.asList("a", "b"), map.get("tags"));
        // The integer key 7 comes out as the string "7".
        assertEquals(true, map.get("7"));

        XAPIArray back = (XAPIArray) JSONUtils.makeP8Compatible(map, ctx);
        // Key order is kept, and the key "7" turns back into the integer 7.
        assertEquals(Arrays.asList("name", "tags", 7), Arrays.asList(back.getMap().keySet().toArray()));
        XAPIArray tags = (XAPIArray) back.get("tags", false, com.ibm.phpj.xapi.types.XAPIValueType.Array);
        // The tags list becomes an array with keys 0 and 1, so it counts as indexed.
        assertTrue(JSONUtils.isIndexedArray(tags));
        assertEquals("b", tags.getMap().get(1));
    }

    @Test
    public void onlyKeysZeroToNInOrderMakeAList() {
        XAPIArray outOfOrder = new XAPIArray();
        outOfOrder.put(1, "a");
        outOfOrder.put(0, "b");
        // Keys inserted as 1 then 0 are not 0..n-1 in order, so the array is not a list.
        assertFalse(JSONUtils.isIndexedArray(outOfOrder));
        Map<?, ?> map = (Map<?, ?>) JSONUtils.makeJsonCompatible(outOfOrder, true);
        // Converted to a map, the keys keep their insertion order and become strings.
        assertEquals(Arrays.asList("1", "0"), Arrays.asList(map.keySet().toArray()));

        // An empty array has no key out of place, so it converts to an empty list rather than a
        // map.
        assertEquals(Arrays.asList(), (List<?>) JSONUtils.makeJsonCompatible(new XAPIArray(), true));
    }
}
