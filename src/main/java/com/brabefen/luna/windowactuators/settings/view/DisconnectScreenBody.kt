/*
 * Wraps the disconnect screen body in a ConstraintLayout that is inset by the given padding and
 * fills the remaining space. It hands its scope, plus every constructor value unchanged, to
 * ConstraintContent. The state objects are only forwarded here, so the creator of this class owns
 * the disconnecting, image URL and confirmation state.
 */
package com.brabefen.luna.windowactuators.settings.view

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.constraintlayout.compose.ConstraintLayout
import com.brabefen.luna.commons.model.AAEDeviceType
import com.brabefen.luna.windowactuators.settings.viewmodel.WADeviceSettingsViewModel

class DisconnectScreenBody(
    private val deviceType: AAEDeviceType,
    private val model: WADeviceSettingsViewModel,
    private val deviceId: String,
    private val deviceName: String,
    private val isDisconnectingState: MutableState<Boolean>,
    private val productImageUrlState: MutableState<String>,
    private val isConfirmedState: MutableState<Boolean>,
) {
    @Composable
    fun Content(paddingValues: PaddingValues) {
        ConstraintLayout(
            modifier =
                Modifier
                    .padding(paddingValues)
                    .fillMaxSize(),
        ) {
            // A new ConstraintContent is built on each run of this lambda and invoked at once; it
            // holds only the passed references.
            ConstraintContent(
                scope = this,
                deviceType = deviceType,
                model = model,
                deviceId = deviceId,
                deviceName = deviceName,
                isDisconnectingState = isDisconnectingState,
                productImageUrlState = productImageUrlState,
                isConfirmedState = isConfirmedState,
            )()
        }
    }
}
