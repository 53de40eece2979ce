/*
 * Plain JUnit tests for Session. They cover the default session's login state and groups, chained
 * extended attributes, and the fallbacks for numeric reads, bad attribute JSON and the admin
 * check.
 */
package com.ralvatro.launcherprovider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SessionTest {
    @Test
    public void defaultSessionLogsInGroupsAndKeepsExtendedAttributes() {
        Session session = Session.createDefault();
        assertFalse(session.isLoggedIn());
        assertArrayEquals(new String[]{"*"}, session.getGroupsAsArray());

        session.put(Session.USER_ID, "u1");
        assertTrue(session.isLoggedIn());
        // Groups split on the pipe; the default is the single wildcard "*".
        session.setGroups("a|b");
        assertArrayEquals(new String[]{"a", "b"}, session.getGroupsAsArray());

        session.putExtendedAttribute("k", "v").putExtendedAttribute("x", "y");
        assertEquals("v", session.getExtendedAttribute("k"));
        session.removeExtendedAttribute("k");
        assertNull(session.getExtendedAttribute("k"));
        assertEquals("y", session.getExtendedAttribute("x"));
    }

    @Test
    public void fallbacks() {
        Session session = new Session();
        session.put("empty", "");
        session.put("word", "abc");
        // A missing key, an empty value and a non-number all give back the supplied default.
        assertEquals(7, session.getAsInt("missing", 7));
        assertEquals(7, session.getAsInt("empty", 7));
        assertEquals(7, session.getAsInt("word", 7));

        session.put(Session.EXTENDED_ATTRIBUTES, "{not json");
        assertNull(session.getExtendedAttribute("k"));

        session.put(Session.USER_ID, "boss");
        // With no ROLE the matching user is not admin. An empty ROLE makes only the matching id
        // admin, and "AdminRole" makes "other" admin too.
        assertFalse(session.isAdmin("boss"));
        session.put(Session.ROLE, "");
        assertTrue(session.isAdmin("boss"));
        assertFalse(session.isAdmin("other"));
        session.put(Session.ROLE, "AdminRole");
        assertTrue(session.isAdmin("other"));
    }
}
