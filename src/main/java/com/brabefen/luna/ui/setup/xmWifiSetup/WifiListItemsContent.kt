/*
 * Serves as a lazy list's content function, adding one compact row for each network name in
 * state.xmWifiList.
 */
package com.brabefen.luna.ui.setup.xmWifiSetup

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.pelnetro.design.composables.listItem.PelneTroCompactItem
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme

private class  WifiListItemsContent(
    private val state: XmWifiSetupViewModel.WifiConfigureUiState,
    private val selectedWifi: MutableState<String>

) : (LazyListScope) -> Unit {
    override operator fun invoke(lazyListScope: LazyListScope) {
        lazyListScope.addWifiItems()
    }

    private fun LazyListScope.addWifiItems() {
        // A row shows the check icon only when its name equals selectedWifi.value. A click writes
        // that name into selectedWifi, which moves the check to that row. If two entries share a
        // name, both rows are checked.
        items(state.xmWifiList) { wifiNetwork ->
            PelneTroCompactItem(
                title = wifiNetwork,
                endIcon = if (wifiNetwork == selectedWifi.value) Icons.CHECK.resId else null,
                onClick = remember(selectedWifi, wifiNetwork) { { selectedWifi.value = wifiNetwork } }
            )
        }
    }
}
