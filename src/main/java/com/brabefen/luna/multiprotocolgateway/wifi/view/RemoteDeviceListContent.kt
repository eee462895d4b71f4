/*
 * Builds the rows of a selectable device list as a function object that a lazy list invokes with
 * its scope. Both groups read their items from MutableState and share one selectedDevice string,
 * so only rows whose identifier equals that string show as selected, in either group. A click
 * first writes the row's identifier into that state, then passes the same value and the serial to
 * the view model.
 */
package com.brabefen.luna.multiprotocolgateway.wifi.view

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.brabefen.luna.model.Bridge
import com.brabefen.luna.multiprotocolgateway.wifi.viewmodel.LockConnectToRemoteDeviceViewModel
import com.brabefen.luna.windowactuators.model.settings.WindowActuatorHub
import com.pelnetro.design.composables.listItem.PelneTroListItem
import com.pelnetro.design.composables.listItem.PelneTroRadioItem

// Lists bridges first, then window actuator hubs; only online devices can be selected.
class RemoteDeviceListContent(
    private val remoteReceiversState: MutableState<List<Bridge>>,
    private val selectedDevice: MutableState<String>,
    private val viewModel: LockConnectToRemoteDeviceViewModel,
    private val hubsState: MutableState<List<WindowActuatorHub>>
) : (LazyListScope) -> Unit {
    /**
     * All bridge rows come before any hub row because the two items calls run in this order on the
     * same scope.
     */
    override fun invoke(lazyListScope: LazyListScope) {
            lazyListScope.items(
                items = remoteReceiversState.value,
            ) { item ->
                if (item.isOnline) {
                    // A bridge row is selected when its id equals the shared string.
                    PelneTroRadioItem(
                        title = item.serial,
                        selected = item.id == selectedDevice.value,
                        onClick = {
                            selectedDevice.value = item.id
                            viewModel.setSelectRemoteDeviceIdAndType(selectedDevice.value, item.serial)
                        }
                    )
                } else {
                    // Offline rows show the serial with an offline hint and have no click handler,
                    // so they cannot change the selection.
                    PelneTroListItem(
                        title = item.serial,
                        description = stringResource(com.pelnetro.design.R.string.aae_component_pelnetro_hint_lock_offline)
                    )
                }
            }

            // Hubs match the selection on systemId rather than id, and isOnline is compared with
            // true, so a null value shows the offline row.
            lazyListScope.items(
                items = hubsState.value
            ) { item ->
                if (item.isOnline == true) {
                    PelneTroRadioItem(
                        title = item.serial,
                        selected = item.systemId == selectedDevice.value,
                        onClick = {
                            selectedDevice.value = item.systemId
                            viewModel.setSelectRemoteDeviceIdAndType(selectedDevice.value, item.serial)
                        })
                } else {
                    PelneTroListItem(
                        title = item.serial,
                        description = stringResource(com.pelnetro.design.R.string.aae_component_pelnetro_hint_lock_offline)
                    )
                }
            }
        }


}
