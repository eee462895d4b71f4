/*
 * Fills a lazy list with one radio row per device, labelled with its name and reporting its id
 * when chosen.
 */
package com.brabefen.luna.multiprotocolgateway.wifi.view

import androidx.compose.foundation.lazy.LazyListScope

import com.brabefen.luna.model.AAEDevice
import com.pelnetro.design.composables.listItem.PelneTroRadioItem

internal class DeviceItemsBuilder(
    private val devices: List<AAEDevice>,
    private val selectedId: String?,
    private val onDeviceSelected: (String) -> Unit
) {
    fun buildDeviceItems(lazyListScope: LazyListScope) {
        // Rows carry no explicit key. A row is checked when its id equals selectedId, so a null
        // selectedId checks none and duplicate ids check several.
        lazyListScope.items(
            count = devices.size
        ) { index ->
            val device = devices[index]
            PelneTroRadioItem(
                label = device.name,
                isSelected = device.id == selectedId,
                onSelected = { onDeviceSelected(device.id) }
            )
        }
    }
}
