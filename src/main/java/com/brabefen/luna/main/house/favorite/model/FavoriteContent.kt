/*
 * One favorite device entry whose fields all default, allowing no-argument construction.
 */
package com.brabefen.luna.main.house.favorite.model

data class FavoriteContent(
    val deviceId: String = "",
    val universalDeviceId: String = "",
    val title: String = "",
    val icon: String? = null
) : FavoriteItem()
