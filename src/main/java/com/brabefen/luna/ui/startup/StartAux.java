package com.brabefen.luna.ui.startup;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.Nullable;

/**
 * Remembers the lock the user last operated, and its house, so the next start can open there.
 */
public final class StartAux {

    private static final String PREFS = "com.brabefen.luna.startup.FAVORITES";
    private static final String KEY_LOCK_ID = "favorite_lock_id";
    private static final String KEY_HOUSE_ID = "favorite_house_id";

    private StartAux() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static void setFavoriteLockId(Context context, String lockId) {
        prefs(context).edit().putString(KEY_LOCK_ID, lockId).apply();
    }

    @Nullable
    public static String getFavoriteLockId(Context context) {
        return prefs(context).getString(KEY_LOCK_ID, null);
    }

    @Nullable
    public static String getFavoriteHouseId(Context context) {
        return prefs(context).getString(KEY_HOUSE_ID, null);
    }
}
