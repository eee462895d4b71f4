/*
 * Turns a radio item's Boolean callback into a hub selection: every call reports the bound hub,
 * whether checked is true or false.
 */
package com.brabefen.luna.windowactuators.setup.view

import com.brabefen.luna.windowactuators.model.setup.WASystemData

class HubRadioSelectCallback(private val onSelect: (WASystemData) -> Unit, private val hub: WASystemData) : (Boolean) -> Unit {

    override fun invoke(checked: Boolean) {
        onSelect.invoke(hub)
    }
}
