/*
 * Turns a Boolean click callback into a call of onSelect with the stored house, ignoring the
 * Boolean value it receives.
 */
package com.brabefen.luna.ui.common.universal.setup

import com.brabefen.luna.model.MyHouseData

internal class HouseSelectCallback(
    private val onSelect: (MyHouseData) -> Unit,
    private val data: MyHouseData
) : Function1<Boolean, Unit> {
    fun onSelected(selected: Boolean) = onSelect.invoke(data)
    override fun invoke(selected: Boolean) = onSelected(selected)
}
