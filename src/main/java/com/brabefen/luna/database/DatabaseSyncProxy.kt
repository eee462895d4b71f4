package com.brabefen.luna.database

import android.content.Context
import io.reactivex.Single

/**
 * The way into the database sync for the rest of the app: it starts [DatabaseSyncService] for a
 * mask of tables or for one house, and gives back a Single of that sync's outcome.
 */
object DatabaseSyncProxy {

    @Suppress("DEPRECATION")
    @JvmStatic
    @JvmOverloads
    fun performSync(
        context: Context,
        @DatabaseSyncService.SYNC_TABLES tables: Int = DatabaseSyncService.coreTables()
    ): Single<Boolean> = DatabaseSyncService.performSync(context, tables)

    @Suppress("DEPRECATION")
    @JvmStatic
    fun performHouseSync(context: Context, houseId: String?): Single<Boolean> =
        DatabaseSyncService.performHouseSync(context, houseId)

    @Suppress("DEPRECATION")
    @JvmStatic
    fun performHouseSync(context: Context, houseId: String?, interruptCurrent: Boolean): Single<Boolean> =
        DatabaseSyncService.performHouseSync(context, houseId, interruptCurrent)

    @Suppress("DEPRECATION")
    @JvmStatic
    fun performHouseSync(houseId: String): Single<Boolean> =
        DatabaseSyncService.performHouseSync(houseId)
}
