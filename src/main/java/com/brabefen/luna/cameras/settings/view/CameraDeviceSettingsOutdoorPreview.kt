package com.brabefen.luna.cameras.settings.view

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.brabefen.luna.model.doorbell.Doorbell
import com.brabefen.luna.model.doorbell.settings.EagleSettings

// Device settings for an outdoor camera with default settings and no-op callbacks.
internal val CameraDeviceSettingsOutdoorPreview: @Composable () -> Unit = {

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Arguments are passed by position, so they must follow the device settings' Content parameter
        // order: modifier, settings, seven callbacks that all do nothing, then camera type.
        // Inserting or reordering a parameter silently shifts these.
        Content(
            Modifier,
            EagleSettings.default,
            {},
            {},
            {},
            {},
            {},
            {},
            {},
            Doorbell.CameraType.EagleOutdoor
        )
    }
}
