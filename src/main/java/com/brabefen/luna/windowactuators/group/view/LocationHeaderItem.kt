/*
 * Draws a location section header for the given actuator's location, with a 28-unit spacer placed
 * before it.
 */
package com.brabefen.luna.windowactuators.group.view

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.brabefen.luna.windowactuators.model.group.WindowActuatorWrapInfo
import com.pelnetro.design.composables.PelneTroSectionHeader
import com.pelnetro.design.composables.PelneTroVerticalSpacer28

/**
 * Renders a location section header.
 */
internal class LocationHeaderItem(
    private val wrapInfo: WindowActuatorWrapInfo,
    private val unknownLocationName: String
) : @Composable (LazyItemScope) -> Unit {

    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        PelneTroVerticalSpacer28()

        // When the actuator has no location, the header shows unknownLocationName instead.
        val locationName = wrapInfo.actuator.location?.locationName
            ?: unknownLocationName

        PelneTroSectionHeader(
            headerText = locationName
        )
    }
}
