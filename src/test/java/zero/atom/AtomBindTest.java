/*
 * Checks how AtomBind builds collection and member URIs from the request fields in the global
 * context: the fallback when no request is set, and leaving out port 80. The after-method deletes
 * the whole /request subtree so these values cannot reach other tests.
 */
package zero.atom;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

import zero.atom.bind.AtomBind;
import zero.core.context.GlobalContext;

public class AtomBindTest {

    @After
    public void clearRequest() {
        GlobalContext.zdelete("/request", true);
    }

    @Test
    public void bindsCollectionAndMemberUrisToTheRequest() {
        assertEquals("http://defaulturi", AtomBind.getCollectionUri());

        GlobalContext.zput("/request/scheme", "http");
        GlobalContext.zput("/request/serverName", "example.org");
        GlobalContext.zput("/request/serverPort", 8080);
        GlobalContext.zput("/request/uri", "/resources/books");
        assertEquals("http://example.org:8080/resources/books", AtomBind.getCollectionUri());
        assertEquals("http://example.org:8080/resources/books/7", AtomBind.getMemberUri("7"));
        assertEquals("http://example.org:8080/resources", AtomBind.getMemberPrefix());
        // getDataId reverses getMemberUri, so the ".../books/7" URI yields "7" again.
        assertEquals("7", AtomBind.getDataId(AtomBind.getMemberUri("7")));

        // With port 80 the built URI carries no port part.
        GlobalContext.zput("/request/serverPort", 80);
        assertEquals("http://example.org/resources/books", AtomBind.getCollectionUri());
    }
}
