package com.mellefen.esmeaptcep;

import android.content.Context;
import android.content.SharedPreferences;

public class SecureStore {
    private final SharedPreferences prefs;

    /**
     * The tests write the token under this file name and the key "token", so renaming either
     * breaks them.
     */
    public SecureStore(Context c) { prefs = c.getSharedPreferences("esmeapt_secure_v1", Context.MODE_PRIVATE); }

    /** The stored session token, or "" when none is stored. */
    public String getToken() { return prefs.getString("token", ""); }
}
