/*
 * Creates a temporary app with TestApp, syncs its model and opens it once for the whole class,
 * then exercises the person type's collections and members. The tests share one database and
 * expect people named Lovelace, Turing and Hopper to be present, with Lovelace at id 100. Tests
 * that create members delete them again or roll them back, which keeps counts stable for the
 * others. The blob test does not use the database.
 */
package zero.resource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.sql.rowset.serial.SerialBlob;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import groovy.lang.Closure;
import groovy.lang.IntRange;
import zero.resource.exceptions.MemberDoesNotExistException;
import zero.resource.exceptions.ValidationException;
import zero.resource.utils.collection.BlobIterator;
import zero.util.MapFactory;

/** The model library over embedded Derby: queries, changes, transactions, validation. */
public class CollectionTest {

    private static File home;

    @BeforeClass
    public static void setUp() throws Exception {
        home = TestApp.create("collection");
        assertEquals(0, TestApp.model(home, "sync"));
        TestApp.open(home);
    }

    @AfterClass
    public static void tearDown() throws Exception {
        TestApp.delete(home);
    }

    /**
     * Looks the type up by name on every call instead of keeping it in a field.
     */
    private static Type person() {
        return TypeCollection.retrieve("person");
    }

    private static Map<String, Object> kw(Object... pairs) {
        return MapFactory.create(pairs);
    }

    /**
     * Reduces members to their family values so that results compare as ordered lists.
     */
    private static List<Object> families(Iterable<Member> members) {
        List<Object> names = new ArrayList<Object>();
        for (Member member : members) {
            names.add(member.getProperty("family"));
        }
        return names;
    }

    @Test
    public void refinedCollectionsQueryTheirWindow() {
        // Ordered by age ascending, the three come as Lovelace, Turing, Hopper. Refining byAge
        // leaves byAge itself unchanged: later asserts still see it ascending with all three.
        Collection byAge = person().orderBy(Arrays.asList("age")).filter(kw("family__in", Arrays.asList("Lovelace", "Turing", "Hopper")));
        assertEquals(Arrays.asList("Lovelace", "Turing", "Hopper"), families(byAge.list()));
        assertEquals(Arrays.asList("Hopper", "Turing", "Lovelace"), families(byAge.orderBy(Arrays.asList("-age")).list()));
        // limit(1, 1) skips one member and takes one, which gives Turing; limit(1, 5) skips one
        // and finds only 2 left. The range 1..2 takes the second and third members.
        assertEquals(Arrays.asList("Turing"), families(byAge.limit(1, 1).list()));
        assertEquals(Arrays.asList("Turing", "Hopper"), families(byAge.getAt(new IntRange(1, 2)).list()));
        assertEquals(2, byAge.limit(1, 5).size().intValue());
        assertEquals(Arrays.asList("Turing", "Hopper"), families(byAge.filter(kw("age__gt", 40)).list()));
        // exclude removes the members whose given name starts with Al, which leaves out Turing.
        assertEquals(Arrays.asList("Lovelace", "Hopper"), families(byAge.exclude(kw("given__startswith", "Al")).list()));
        assertEquals(Arrays.asList("Turing"), families(byAge.filter(kw("age__gte", 40)).exclude(kw("family__contains", "opp")).list()));
        assertEquals(Arrays.asList("Lovelace", "Turing"), families(byAge.filter(kw("age__between", Arrays.asList(30, 50))).list()));
        // updated__year compares with the current year, so all three match.
        assertEquals(3, byAge.filter(kw("updated__year", new java.util.GregorianCalendar().get(java.util.Calendar.YEAR))).size().intValue());
        // in selects members by id, and get then looks one of them up by its id.
        assertEquals(2, byAge.in(Arrays.asList(100, 102)).size());
        assertEquals("Lovelace", byAge.in(Arrays.asList(100, 102)).get(100).getProperty("family"));
    }

    @Test
    public void membersAreCreatedRetrievedUpdatedAndDeleted() {
        // age is passed as the string 72 and comes back as the number 72, and updated is filled
        // with a Timestamp on create.
        Member created = person().create(kw("given", "Edsger", "family", "Dijkstra", "age", "72"));
        Object id = created.getProperty("id");
        assertEquals(72, created.getProperty("age"));
        assertTrue(created.getProperty("updated") instanceof java.sql.Timestamp);
        assertEquals("Dijkstra", person().latest().getProperty("family"));
        assertEquals(id, person().retrieve(kw("family", "Dijkstra")).getProperty("id"));

        Member member = person().retrieve(id);
        member.setProperty("age", 73);
        assertEquals(73, person().update(member).getProperty("age"));
        assertEquals(73, person().retrieve(id).getProperty("age"));

        // delete returns true the first time; deleting the same id again throws
        // MemberDoesNotExistException instead of returning false.
        assertTrue(person().delete(id));
        try {
            person().delete(id);
            fail("a deleted member is gone");
        } catch (MemberDoesNotExistException e) {
            // expected
        }
    }

    @Test
    public void aFailedTransactionLeavesNoChange() throws Exception {
        try {
            // The closure creates a member and then throws. The exception leaves inTransaction,
            // and the count of 0 below shows the create was undone.
            Collection.inTransaction(new Closure<Object>(null) {
                @Override
                public Object call(Object... args) {
                    person().create(kw("family", "Rolled back"));
                    throw new IllegalStateException("stop");
                }
            });
            fail("the closure fails");
        } catch (IllegalStateException e) {
            // expected
        }
        assertEquals(0, person().filter(kw("family", "Rolled back")).size().intValue());
        // A closure that returns normally keeps its change, and inTransaction returns the
        // closure's result.
        Object kept = Collection.inTransaction(new Closure<Object>(null) {
            @Override
            public Object call(Object... args) {
                return person().create(kw("family", "Kept"));
            }
        });
        assertEquals("Kept", ((Member) kept).getProperty("family"));
        // Removes the kept member so the shared table is as before for the other tests.
        assertTrue(person().delete(((Member) kept).getProperty("id")));
    }

    @Test
    public void invalidValuesAreReportedPerField() {
        try {
            // ValidationException holds messages per field: one for the missing family, and null
            // for given, which was valid.
            person().create(kw("given", "Nobody"));
            fail("family is required");
        } catch (ValidationException e) {
            assertEquals(1, e.getMessages("family").size());
            assertNull(e.getMessages("given"));
        }
        try {
            person().create(kw("family", "Old", "age", "very"));
            fail("age is a number");
        } catch (ValidationException e) {
            assertEquals(1, e.getMessages("age").size());
        }
        Member member = person().retrieve(kw("family", "Turing"));
        // update validates too, so the non-numeric age is refused, and setting 41 afterwards
        // succeeds.
        member.setProperty("age", "old");
        try {
            person().update(member);
            fail("age is a number");
        } catch (ValidationException e) {
            assertEquals(1, e.getMessages("age").size());
        }
        member.setProperty("age", 41);
        assertEquals(41, person().update(member).getProperty("age"));
    }

    @Test
    public void calculatedFieldsRenderTheirTemplates() {
        Member ada = person().retrieve(kw("family", "Lovelace"));
        // Calculated fields come from the member's values: given and family joined by a space, and
        // the type name followed by the id, as in person 100.
        assertEquals("Ada Lovelace", ada.getProperty("full_name"));
        assertEquals("person 100", ada.getProperty("atom_title"));
        // On a collection, propertyMissing resolves atom_feed_title to the type name.
        assertEquals("person", person().filter(kw("age__gt", 1)).propertyMissing("atom_feed_title"));
    }

    @Test
    public void aBlobIsReadInBuffersUntilItsEnd() throws Exception {
        List<String> parts = new ArrayList<String>();
        // A 4-byte blob read in buffers of 2 gives two parts, and the loop then stops at the end
        // of the blob.
        for (byte[] part : new BlobIterator(new SerialBlob(new byte[] { 1, 2, 3, 4 }), 2)) {
            parts.add(Arrays.toString(part));
        }
        assertEquals(Arrays.asList("[1, 2]", "[3, 4]"), parts);
    }
}
