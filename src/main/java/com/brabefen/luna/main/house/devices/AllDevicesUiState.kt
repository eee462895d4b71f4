/*
 * Screen state for all devices; actions start empty until the view model fills them.
 */
package com.brabefen.luna.main.house.devices

data class AllDevicesUiState(
    val actionSheetItems: List<AllDevicesBottomActionType> = listOf()
)
