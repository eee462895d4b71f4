package com.brabefen.luna.main.house.favorite.devicelist

import com.brabefen.luna.main.house.favorite.model.FavoriteItem

/**
 * The favourite devices screen: the house's devices grouped into sections, the favourites as the
 * server holds them (original) and as the user has ticked them (current), and the load, save and
 * error flags the screen shows.
 */
data class FavoriteDevicesUiState(
    val items: List<FavoriteItem> = emptyList(),
    val originalSelectedDeviceIds: Set<String> = emptySet(),
    val currentSelectedDeviceIds: Set<String> = emptySet(),
    val isLoading: Boolean = false,
    val isError: Boolean = false,
    val isSaving: Boolean = false,
    val showLoadErrorDialog: Boolean = false,
    val showErrorBanner: Boolean = false,
    val showSuccessBanner: Boolean = false,
)
