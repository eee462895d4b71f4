/*
 * Renders one window actuator of a lazy grid as a control card, looking it up by the index the
 * grid passes in. The card gets the name, the location, the online flag and a status built from
 * the current state and the online flag. A tap is routed to the shared callback with this index
 * and the WINDOW_ACTUATOR_WA device type.
 */
package com.brabefen.luna.windowactuators.dashboard.view

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.brabefen.luna.commons.model.AAEDeviceType
import com.brabefen.luna.windowactuators.R
import com.brabefen.luna.windowactuators.model.settings.WindowActuatorActuator
import com.pelnetro.design.composables.card.PelneTroControlCard
import com.pelnetro.design.theme.Icons

internal class ActuatorItemContent(
    private val list: List<WindowActuatorActuator>,
    private val onClick: (AAEDeviceType?, Int) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val item = list[index]
        val itemTitle = item.actuatorName
        // A missing location shows the localized unknown-location text instead.
        val itemLocation = item.location?.locationName ?: stringResource(R.string.location_unknown)
        val isOnline = item.isOnline
        val status = GetActuatorStatus(
            item.currentState,
            item.isOnline
        )
        // The closed-window icon is used whatever the current state is.
        val icon = Icons.WA_CLOSED
        val onClick = WindowActuatorClickAction(
            onClick = onClick,
            index = index
        )
        PelneTroControlCard(
            title = itemTitle,
            content = itemLocation,
            isOnline = isOnline,
            customStateInfo = status,
            icon = icon,
            onClick = onClick
        )
    }
}
