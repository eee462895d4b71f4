package com.brabefen.luna.ui.common.dashboard

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * A device or security area the user can pick as a favourite of a house, handed to
 * AddFavoritesFragment in its arguments. [selected] is whether it is a favourite now.
 */
@Parcelize
data class FavoriteData(
    val favoriteType: FavoriteType,
    val id: String,
    val name: String,
    val serial: String? = null,
    val locationName: String? = null,
    val selected: Boolean = false,
) : Parcelable {
    enum class FavoriteType { LOCK, CAMERA, AREA }
}
