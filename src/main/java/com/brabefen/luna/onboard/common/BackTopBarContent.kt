package com.brabefen.luna.onboard.common

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.brabefen.luna.analytics.registration.RegistrationTrackingEventTrigger
import com.brabefen.luna.analytics.registration.model.ButtonName
import com.pelnetro.design.composables.material3.PelneTroMediumTopBar
import com.pelnetro.design.theme.Icons

/**
 * Represents content for the top bar with a back navigation button.
 *
 * @property onTrackingEvent Callback for tracking events.
 * @property onBack Callback for navigating back.
 */
class BackTopBarContent(
    private val onTrackingEvent: ((RegistrationTrackingEventTrigger) -> Unit)?,
    private val onBack: () -> Unit
) {
    /**
     * Composable function to render the top bar content.
     */
    @Composable
    fun TopBarContent() {
        // The title comes from a fixed string resource. Only the start icon is wired, and it runs
        // the tracking and back handling below.
        PelneTroMediumTopBar(
            title = stringResource(2132087049),
            startIcon = Icons.ARROW_LEFT.resId,
            onStartIconClick = {
                onBackClicked(onTrackingEvent, onBack)
            }
        )
    }

    /**
     * Handles the back button click event.
     *
     * @param onTrackingEvent Callback for tracking events.
     * @param onBack Callback for navigating back.
     */
    private fun onBackClicked(
    onTrackingEvent: ((RegistrationTrackingEventTrigger) -> Unit)?,
    onBack: () -> Unit
    ) {
        // Tracking is optional and is sent before navigating, so the event is recorded while this
        // screen is still current. If it is null, no event is sent.
        onTrackingEvent?.invoke(RegistrationTrackingEventTrigger.ButtonClick(ButtonName.BACK))
        // Back navigation runs even when no tracking callback is given.
        onBack()
    }
}
