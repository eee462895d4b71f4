/*
 * Fills a lazy list with one compact row per network name. A row shows a tinted check icon only
 * when its name equals the current selection. Tapping a row runs SelectNetworkAction, which stores
 * that name in selectedNetwork.
 */
package com.brabefen.luna.ui.common.universal.setup

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.pelnetro.design.composables.listItem.PelneTroCompactItem
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme

class NetworkListItems(
    private val networkNames: MutableState<List<String>>,
    private val selectedNetwork: MutableState<String?>
) : (LazyListScope) -> Unit {
    override fun invoke(listScope: LazyListScope) {
        listScope.items(getNetworkNames(networkNames)) { network ->
            // The selected network is highlighted with a tinted check icon
            val iconTint = if (network == getSelectedNetwork(selectedNetwork)) MainTheme.colors.contentPrimary else null
            // Unselected rows get null for both icon and tint; when names repeat, every copy
            // matches the selection and shows the check.
            val iconRes = if (network == getSelectedNetwork(selectedNetwork)) Icons.CHECK.resId else null
            PelneTroCompactItem(
                text = network,
                iconRes = iconRes,
                iconTint = iconTint,
                onClick = remember(selectedNetwork, network) {
                    SelectNetworkAction(network, selectedNetwork)
                }
            )
        }
    }
}
