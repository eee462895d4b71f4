/*
 * Stores a favorite lock id and the id of its house in private shared preferences.
 * setFavoriteLockId looks the lock up in the local DBFlow database to find the house, so the house
 * can later be read back without a query. Both getters return null until something has been saved.
 */
package com.brabefen.luna.ui.startup;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.Nullable;

import com.brabefen.luna.model.intermediary.LockData;
import com.brabefen.luna.model.intermediary.LockData_Table;
import com.raizlabs.android.dbflow.sql.language.SQLite;

/**
 * Remembers the lock the user last operated, and its house, so the next start can open there.
 */
public final class StartAux {

    /**
     * File and key names of the stored values; renaming them loses what earlier runs saved.
     */
    private static final String PREFS = "com.brabefen.luna.startup.FAVORITES";
    private static final String KEY_LOCK_ID = "favorite_lock_id";
    private static final String KEY_HOUSE_ID = "favorite_house_id";

    private StartAux() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Remembers the lock and, when the local database knows it, the lock's house. */
    public static void setFavoriteLockId(Context context, String lockId) {
        // querySingle gives null when no local row has this lock id.
        LockData lock = SQLite.select().from(LockData.class).where(LockData_Table.LockID.eq(lockId)).querySingle();
        SharedPreferences.Editor editor = prefs(context).edit().putString(KEY_LOCK_ID, lockId);
        // If the lock is unknown locally or has no house, any old house id is removed, so it never
        // sits next to a different lock's id.
        if (lock != null && lock.getHouseID() != null) {
            editor.putString(KEY_HOUSE_ID, lock.getHouseID());
        } else {
            editor.remove(KEY_HOUSE_ID);
        }
        // apply commits both keys together and returns before the disk write finishes.
        editor.apply();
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
