/*
 * Checks how AppPrefs, on the Robolectric application, moves the notification cursor and what
 * clearSession wipes.
 */
package com.mellefen.esmeaptcep;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppPrefsTest {
    private final AppPrefs prefs = new AppPrefs(RuntimeEnvironment.getApplication());

    @Test public void cursorMovesForwardUnlessInitializedOrReset() {
        prefs.initializeNotificationCursor(5);
        assertTrue(prefs.notificationCursorInitialized());
        prefs.setLastId(3);
        // Both 3 and -1 are below 5, so neither moves the cursor, whereas
        // initializeNotificationCursor(2) next sets it lower.
        prefs.setLastId(-1);
        assertEquals(5, prefs.lastId());
        prefs.initializeNotificationCursor(2);
        assertEquals(2, prefs.lastId());
        prefs.resetNotificationCursor();
        assertEquals(0, prefs.lastId());
        assertFalse(prefs.notificationCursorInitialized());
    }

    @Test public void clearSessionRemovesTheSessionKeys() {
        prefs.setUserName("Ayşe");
        prefs.setLastId(7);
        prefs.setPendingQuietCount(2);
        prefs.setMuted(true);
        // clearSession also resets the mute flag and the quiet count, so the next session starts
        // unmuted with nothing pending.
        prefs.clearSession();
        assertEquals("", prefs.userName());
        assertEquals(0, prefs.lastId());
        assertFalse(prefs.notificationCursorInitialized());
        assertEquals(0, prefs.pendingQuietCount());
        assertFalse(prefs.muted());
    }
}
