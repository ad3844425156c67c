/*
 * Keeps one boolean under "isLoggedIn" in the private "SdocksDriverLogin" preferences: setLogin
 * writes it with apply, and isLoggedIn reads it, giving false before it was ever set.
 */
package com.evrevik.sdocksdriver.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * Keeps the driver's login flag in its own preferences.
 */
public class SessionManager {
    private static final String TAG = SessionManager.class.getSimpleName();
    private static final String PREF_NAME = "SdocksDriverLogin";
    private static final String KEY_IS_LOGGEDIN = "isLoggedIn";
    private final SharedPreferences pref;

    public SessionManager(Context context) {
        pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public void setLogin(boolean isLoggedIn) {
        // apply changes the in-memory value at once, so an isLoggedIn call right after sees it.
        pref.edit().putBoolean(KEY_IS_LOGGEDIN, isLoggedIn).apply();
        Log.d(TAG, "User login session modified: " + isLoggedIn);
    }

    public boolean isLoggedIn() {
        return pref.getBoolean(KEY_IS_LOGGEDIN, false);
    }
}
