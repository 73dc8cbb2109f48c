/*
 * Persists small user state in a private SharedPreferences file: the notification cursor (last_id
 * with an initialized flag), display name, a pending quiet count and a mute flag. Every write uses
 * commit, so it is on disk when the method returns.
 */
package com.mellefen.esmeaptcep;

import android.content.Context;
import android.content.SharedPreferences;

public class AppPrefs {
    private final SharedPreferences prefs;

    public AppPrefs(Context c) { prefs = c.getSharedPreferences("esmeapt_prefs_v1", Context.MODE_PRIVATE); }

    public long lastId() { return prefs.getLong("last_id", 0L); }
    /** Only ever advance the notification cursor. */
    public void setLastId(long v) {
        // Negatives clamp to 0 and only a strictly larger value is stored: with 10 stored, 7 is
        // ignored and 12 is saved. The flag is set only on a write, so setLastId(0) on a fresh
        // store leaves it uninitialized.
        long safe = Math.max(0, v);
        if (safe > lastId()) prefs.edit().putLong("last_id", safe).putBoolean("notification_cursor_initialized", true).commit();
    }

    /** Sets the notification cursor and marks it as initialized. */
    public void initializeNotificationCursor(long v) {
        // Unlike setLastId, this may move the cursor backwards.
        prefs.edit().putLong("last_id", Math.max(0, v)).putBoolean("notification_cursor_initialized", true).commit();
    }
    public boolean notificationCursorInitialized() { return prefs.getBoolean("notification_cursor_initialized", false); }
    /**
     * Clears the cursor so the next check sees it uninitialized.
     */
    public void resetNotificationCursor() {
        prefs.edit().remove("last_id").remove("notification_cursor_initialized").commit();
    }
    public String userName() { return prefs.getString("full_name", ""); }
    public void setUserName(String v) { prefs.edit().putString("full_name", v).commit(); }
    public int pendingQuietCount() { return prefs.getInt("pending_quiet", 0); }
    /**
     * Negative counts are stored as 0.
     */
    public void setPendingQuietCount(int v) { prefs.edit().putInt("pending_quiet", Math.max(0, v)).commit(); }
    public boolean muted() { return prefs.getBoolean("muted", false); }
    public void setMuted(boolean v) { prefs.edit().putBoolean("muted", v).commit(); }
    /**
     * Removes every stored session key, the mute setting included; commit writes synchronously so
     * the cleared state holds right after return.
     */
    public void clearSession() { prefs.edit().remove("full_name").remove("last_id").remove("notification_cursor_initialized").remove("pending_quiet").remove("muted").commit(); }
}
