/*
 * Shows a device-picker screen with only a themed, full-size surface, an empty scaffold body and a
 * top bar with a back arrow. onBack defaults to a no-op, so the arrow does nothing unless the
 * caller supplies a callback.
 */
package com.brabefen.luna.ui.firstRun.onboarding.devicePickerV2

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.Scaffold
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.brabefen.luna.R.string as Strings
import com.pelnetro.design.composables.PelneTroTopBar
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme

@Composable
fun DevicePickerLoading(onBack: () -> Unit = { /* noOp */ }) {
    MainTheme {
        Surface(modifier = Modifier.fillMaxSize()) {
            Scaffold(
                topBar = { TopBar(onBack = onBack) },
            ) {
            }
        }
    }
}

@Composable
private fun TopBar(onBack: () -> Unit) {
    // Pressing the arrow icon runs onBack directly.
    PelneTroTopBar(
        title = stringResource(Strings.pick_a_device),
        icon = Icons.ARROW_LEFT.resId,
        onIconPress = onBack,
    )
}
