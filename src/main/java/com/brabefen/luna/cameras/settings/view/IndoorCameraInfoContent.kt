/*
 * Shows a vertically scrollable column holding CameraDeviceInformation for a mock EagleIndoor
 * doorbell. The doorbell is created inside the column and passed along with four lambdas that
 * forward to this object's private handlers, followed by a final false flag.
 */
package com.brabefen.luna.cameras.settings.view

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.brabefen.luna.model.doorbell.Doorbell

object IndoorCameraInfoContent {
    @Composable
    fun content() {
        // rememberScrollState keeps the scroll offset across recompositions, so the column stays
        // at the same position when it redraws.
        Column(
            Modifier.verticalScroll(rememberScrollState())
        ) {
            val doorbellSource = Doorbell.createMockDoorbell(
                Doorbell.CameraType.EagleIndoor
            )
            CameraDeviceInformation(Modifier,
                doorbellSource,
                { onToggle(it) },
                { onFirstClick() },
                { onSecondClick() },
                { onThirdClick() },
                false
            )
        }
    }

    private fun onToggle(newState: Boolean){

    }

    private fun onFirstClick(){

    }

    private fun onSecondClick(){

    }

    private fun onThirdClick(){

    }
}
