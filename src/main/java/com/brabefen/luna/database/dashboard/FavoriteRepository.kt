package com.brabefen.luna.database.dashboard

import com.brabefen.luna.ui.common.dashboard.FavoriteData
import com.brabefen.luna.ui.common.dashboard.data.Favorite
import com.raizlabs.android.dbflow.sql.language.Delete
import com.raizlabs.android.dbflow.sql.language.SQLite
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext

/** The favourites of each house, kept on the phone; readers see each change as it is saved. */
class FavoriteRepository @Inject constructor() {

    /** The stored favourites of the house, now and after every later update. */
    fun getFavoritesByHouse(houseId: String): Flow<List<Favorite>> =
        changes.map { favoritesOf(houseId) }.flowOn(Dispatchers.IO)

    /** Replaces the house's favourites with [favorites]. */
    suspend fun updateHouseFavorites(houseId: String, favorites: List<FavoriteData>) {
        withContext(Dispatchers.IO) {
            Delete.table(HouseFavoriteData::class.java, HouseFavoriteData_Table.houseID.eq(houseId))
            favorites.forEach { HouseFavoriteData(houseId, it.id).save() }
        }
        changes.value++
    }

    private fun favoritesOf(houseId: String): List<Favorite> =
        SQLite.select().from(HouseFavoriteData::class.java)
            .where(HouseFavoriteData_Table.houseID.eq(houseId))
            .queryList()
            .map { Favorite(it.favoriteID) }

    private companion object {
        /** Counts the saved updates, so every reader queries again after each one. */
        val changes = MutableStateFlow(0)
    }
}
