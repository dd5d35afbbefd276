/*
 * Checks the path syntax of the GlobalContext store. Slash paths name nested keys, and a # suffix
 * selects inside a stored list or map: #0 by index, #b by key, #* for all posted values. zpost
 * appends values, zlist and zlistAll walk children, and zdelete removes one key or a whole
 * subtree. The request zone is separate for each thread, and #lock/#unlock posts keep a count per
 * path in a private locks map. The static store is shared across tests, so each test writes under
 * its own prefix.
 */
package zero.core.context;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import zero.util.MapFactory;

public class GlobalContextTest {

    @Test
    public void selectsInsideStoredMapsAndLists() {
        // The stored value is a one-element list of maps, so #0 picks the map and /collection
        // picks a key inside it.
        GlobalContext.zput("/tmp/gc/info", Arrays.asList(MapFactory.create("collection", "books", "memberId", "7")));
        assertEquals("books", GlobalContext.zget("/tmp/gc/info#0/collection"));
        // Index 1 is past the end of the one-element list, and the read yields null instead of
        // throwing.
        assertNull(GlobalContext.zget("/tmp/gc/info#1/collection"));
        assertFalse(GlobalContext.zcontains("/tmp/gc/info#0/missing"));
        GlobalContext.zput("/tmp/gc/map", MapFactory.create("a", "1"));
        assertEquals("1", GlobalContext.zget("/tmp/gc/map/a"));
        // Writing through #b adds a key to the map stored at /tmp/gc/map, and the same form reads
        // it back.
        GlobalContext.zput("/tmp/gc/map#b", "2");
        assertEquals("2", GlobalContext.zget("/tmp/gc/map#b"));
        // The second argument is returned because the path holds nothing.
        assertEquals("dflt", GlobalContext.zget("/tmp/gc/nothing", "dflt"));
        // With false, only this key goes; the call returns true here, where the key existed.
        assertTrue(GlobalContext.zdelete("/tmp/gc/map/a", false));
        assertNull(GlobalContext.zget("/tmp/gc/map/a"));
        GlobalContext.zpost("/tmp/gc/posted#k", "v");
        assertEquals("v", GlobalContext.zget("/tmp/gc/posted#k"));
    }

    @Test
    public void postedValuesReadAsFirstOrAll() {
        // Two posts to one path keep both values: a plain read gives the first, and #* gives them
        // all in posting order.
        GlobalContext.zpost("/request/params/x", "one");
        GlobalContext.zpost("/request/params/x", "two");
        assertEquals("one", GlobalContext.zget("/request/params/x"));
        List<Object> all = GlobalContext.zget("/request/params/x#*");
        assertEquals(Arrays.asList("one", "two"), all);
    }

    @Test
    public void listsChildrenAndDeletesSubtrees() {
        GlobalContext.zput("/app/t/a", 1);
        GlobalContext.zput("/app/t/b/c", 2);
        // With false the children are named relative to the parent, and without it by full path;
        // zlistAll descends to the leaves, so b appears as b/c.
        assertEquals(Arrays.asList("a", "b"), GlobalContext.zlist("/app/t", false));
        assertEquals(Arrays.asList("/app/t/a", "/app/t/b"), GlobalContext.zlist("/app/t"));
        assertEquals(Arrays.asList("a", "b/c"), GlobalContext.zlistAll("/app/t", false));
        // true removes the whole subtree, including the nested /app/t/b/c.
        assertTrue(GlobalContext.zdelete("/app/t", true));
        assertFalse(GlobalContext.zcontains("/app/t/b/c"));
    }

    @Test
    public void requestZoneIsPerThread() throws Exception {
        GlobalContext.zput("/request/mine", "here");
        Object[] seen = new Object[1];
        // The array lets the lambda hand its read back to the test, and join makes that write
        // visible before the assertion.
        Thread other = new Thread(() -> seen[0] = GlobalContext.zget("/request/mine"));
        other.start();
        other.join();
        // Another thread sees nothing under /request, so each thread has its own request zone.
        assertNull(seen[0]);
        assertEquals("here", GlobalContext.zget("/request/mine"));
        // An absent path reads as null even when assigned to a Map.
        Map<String, Object> none = GlobalContext.zget("/config/absent");
        assertNull(none);
    }

    @Test
    public void locksTakenAndReleasedLeaveNoEntry() throws Exception {
        // Reads the private static locks map by reflection so its entries can be counted.
        java.lang.reflect.Field field = GlobalContext.class.getDeclaredField("locks");
        field.setAccessible(true);
        Map<?, ?> locks = (Map<?, ?>) field.get(null);
        int before = locks.size();
        // Locking one path twice from one thread leaves a single entry, so the first unlock does
        // not remove it.
        GlobalContext.zpost("/request#lock", "/");
        GlobalContext.zpost("/request#lock", "/");
        GlobalContext.zpost("/request#unlock", "/");
        assertEquals(before + 1, locks.size());
        // The second, matching unlock removes the entry, and the size returns to its value from
        // before.
        GlobalContext.zpost("/request#unlock", "/");
        assertEquals(before, locks.size());
    }
}
