/*
 * Click action for one list row: it stores its networkName as the selection through
 * setSelectedNetwork.
 */
package com.brabefen.luna.ui.common.universal.setup

import androidx.compose.runtime.MutableState

class SelectNetworkAction(
    private val networkName: String,
    private val selectedNetwork: MutableState<String?>
) : () -> Unit {
    override fun invoke() = setSelectedNetwork(selectedNetwork, networkName)
}
