/*
 * Sealed base shared by favorite device entries and category section headers.
 */
package com.brabefen.luna.main.house.favorite.model

sealed class FavoriteItem
