/*
 * Renders one actuator group of a lazy grid as a control card, looking it up by the grid's index.
 * The card gets the group name, the online flag and a status built from the actuator status and
 * the online flag, with no location line. A tap reports this index to the shared callback with no
 * device type.
 */
package com.brabefen.luna.windowactuators.dashboard.view

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import com.brabefen.luna.commons.model.AAEDeviceType
import com.brabefen.luna.windowactuators.model.dashboard.WindowActuatorGroup
import com.pelnetro.design.composables.card.PelneTroControlCard
import com.pelnetro.design.theme.Icons

internal class GroupItemContent(
    private val list: List<WindowActuatorGroup>,
    private val onClick: (AAEDeviceType?, Int) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val item = list[index]
        // A null group name gives an empty title.
        val itemTitle = item.groupName ?: ""
        val isOnline = item.isOnline
        val status = GetActuatorStatus(
            item.actuatorStatus,
            item.isOnline
        )
        val icon = Icons.WA_GROUP
        val onClick = UnspecifiedDeviceClickAction(
            onClick = onClick,
            index = index
        )
        PelneTroControlCard(
            title = itemTitle,
            isOnline = isOnline,
            customStateInfo = status,
            icon = icon,
            onClick = onClick
        )
    }
}
