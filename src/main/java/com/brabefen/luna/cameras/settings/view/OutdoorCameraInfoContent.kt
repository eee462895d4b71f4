/*
 * Shows a vertically scrollable column holding CameraDeviceInformation for a mock EagleOutdoor
 * doorbell. It matches the indoor variant, except that the final flag is true and the four
 * handlers the lambdas forward to are public.
 */
package com.brabefen.luna.cameras.settings.view

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.brabefen.luna.model.doorbell.Doorbell

object OutdoorCameraInfoContent {
    @Composable
    fun content() {
        // rememberScrollState keeps the scroll offset across recompositions, so the column stays
        // at the same position when it redraws.
        Column(
            Modifier.verticalScroll(rememberScrollState())
        ) {
            val doorbellSource = Doorbell.createMockDoorbell(
                Doorbell.CameraType.EagleOutdoor
            )
            CameraDeviceInformation(Modifier,
                doorbellSource,
                { onToggle(it) },
                { onFirstClick() },
                { onSecondClick() },
                { onThirdClick() },
                true
            )
        }
    }

    fun onToggle(newState: Boolean){

    }

    fun onFirstClick(){

    }

    fun onSecondClick(){

    }

    fun onThirdClick(){

    }
}
