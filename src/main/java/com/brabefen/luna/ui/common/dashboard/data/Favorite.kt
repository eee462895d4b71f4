package com.brabefen.luna.ui.common.dashboard.data

/** A favourite of a house as stored: the id of the lock, camera or security area. */
data class Favorite(val id: String)
