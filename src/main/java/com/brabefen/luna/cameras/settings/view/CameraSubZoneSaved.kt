/*
 * Shows a confirmation screen after zones are saved: a two-button information screen with a
 * positive banner drawn over it. The back gesture and the secondary button both call
 * onNavigateBack, and the primary button calls onPrimaryButton. The screen also locks its hosting
 * activity to portrait.
 */
package com.brabefen.luna.cameras.settings.view

import android.annotation.SuppressLint
import android.app.Activity
import android.content.pm.ActivityInfo
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.brabefen.luna.R
import com.brabefen.luna.alarms.deviceSettings.BackHandler
import com.brabefen.luna.ui.common.DoubleButtonInformationScreen
import com.pelnetro.design.composables.banner.PelneTroPositiveBanner

@SuppressLint("SourceLockedOrientationActivity")
@Composable
fun CameraSubZoneSaved(
    onNavigateBack: () -> Unit,
    onPrimaryButton: () -> Unit,
    primaryButtonText: String,
    secondaryButtonText: String,
    title: String,
    message: String
) {
    val context = LocalContext.current
    // The safe cast gives null when the context is not an Activity, and then the orientation is
    // left unchanged.
    val activity = context as? Activity
    // This runs on every recomposition, so portrait is set again each time.
    activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

    // The banner starts visible and, through remember, keeps its state across recompositions but
    // resets if the screen leaves composition.
    val bannerVisible = remember { mutableStateOf(true) }
    BackHandler(onBack = { onNavigateBack() })

    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart,
    ) {
        DoubleButtonInformationScreen(
            title = title,
            message = message,
            secondaryButtonText = secondaryButtonText,
            primaryButtonText = primaryButtonText,
            onSecondaryButtonClick = onNavigateBack,
            onPrimaryButtonClick = onPrimaryButton
        )
        // Box draws later children on top, so the banner overlays the information screen at the
        // top start.
        PelneTroPositiveBanner(
            title = stringResource(id = R.string.zones_be_applied),
            color = Color(activity?.window?.statusBarColor ?: 0),
            isVisible = bannerVisible.value,
            // Toggles the banner regardless of the reported value
            onVisibleChange = {
                bannerVisible.value = !bannerVisible.value
            }
        )
    }
}
