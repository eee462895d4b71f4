/*
 * Section header items, one object for each of the four DeviceCategory constants, each carrying a
 * string resource id.
 */
package com.brabefen.luna.main.house.favorite.model

import androidx.annotation.StringRes
import com.brabefen.luna.R

sealed class FavoriteSection(@StringRes val stringResId: Int) : FavoriteItem() {
    data object Locks : FavoriteSection(R.string.cat_lock)
    data object Windows : FavoriteSection(R.string.cat_windows)
    data object Alarms : FavoriteSection(R.string.cat_alarms)
    data object Accessories : FavoriteSection(R.string.cat_accessories)
}
