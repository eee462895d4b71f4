/*
 * Shows a camera clip-length screen with a slider from 10 to 60 and a switch for ending recording
 * when motion stops, and reports each save result in a banner. Values read from the view model's
 * state flows are collected as Compose state. The slider and switch send changes back through view
 * model setters. When the change state reports a save outcome, a launched effect raises the
 * matching banner and then calls clearChangeSaved. Observation starts when the screen enters
 * composition and is torn down when it leaves.
 */
package com.brabefen.luna.cameras.settings.view

import com.brabefen.luna.R
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Scaffold
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.brabefen.luna.cameras.settings.viewmodel.CameraSettingsViewModel
import com.brabefen.luna.utils.viewmodel.successOrNull
import com.pelnetro.design.composables.PelneTroTopBar
import com.pelnetro.design.composables.PelneTroVerticalSpacer48
import com.pelnetro.design.composables.listItem.PelneTroSwitchItem
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme

@Composable
fun CameraSubClipLength(
    viewModel: CameraSettingsViewModel,
    statusBarColor: Int,
    onTopAppBarClickLeft: () -> Unit,
){
    val context = LocalContext.current
    // Keyed on Unit, so this runs once per entry into composition. On dispose it cancels the job
    // from observeIntClipLength and clears the change state, so leaving the screen stops the
    // collection it started.
    DisposableEffect(key1 = Unit) {
        val collectJob = viewModel.observeIntClipLength()
        onDispose {
            collectJob.cancel()
            viewModel.clearChangeIntSettingViewState()
        }
    }

    // These are local flags. The save-result effect below sets them. The banner dismiss callbacks
    // and the slider's onDismissBanners clear them.
    var isPositiveBannerVisible by remember { mutableStateOf(false) }
    var isNegativeBannerVisible by remember { mutableStateOf(false) }

    // The range is inclusive at both ends (10..60). The same minimum is also passed to the slider
    // as its step.
    val minClipLength = 10
    val maxClipLength = 60
    val clipLengthRange = IntRange(minClipLength, maxClipLength)
    val changeIntSettingViewState by viewModel.changeIntSettingViewState.collectAsState()
    val cameraViewState by viewModel.cameraViewState.collectAsState()

    MainTheme {
        Surface(Modifier.fillMaxSize()) {
            Scaffold(
                topBar = {
                    PelneTroTopBar(
                        title = stringResource(R.string.camera_settings_clip_length_title),
                        leftIconRes = Icons.ARROW_LEFT.resId,
                        onClickLeft = { onTopAppBarClickLeft() },
                    )
                },
            ) { paddingValues ->
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // onCreateRightLabel passes the current value into the abbreviated-seconds
                    // format string, so a value of 30 is formatted from that resource with 30 as
                    // its argument.
                    EagleSettingSlider(
                        modifier = Modifier.padding(paddingValues),
                        viewState = changeIntSettingViewState,
                        description = stringResource(id = R.string.camera_settings_clip_length_label),
                        step = minClipLength,
                        range = clipLengthRange,
                        onCreateRightLabel = { it -> context.getString(R.string.unit_format_seconds_abbreviated_output, it) },
                        onNewIntValueSet = { value ->
                            viewModel.setClipLength(value)
                        },
                        onDismissBanners = {
                            isPositiveBannerVisible = false
                            isNegativeBannerVisible = false
                        }
                    )
                    PelneTroVerticalSpacer48()
                    // This is null when the camera state is not a success or when any of settings,
                    // motionDetection or the flag is missing.
                    val endRecordingWhenMotionStops =
                        cameraViewState.successOrNull()?.settings?.motionDetection?.endRecordingOnNoMotion
                    // Comparing with true makes a null value show the switch as off.
                    PelneTroSwitchItem(
                        label = stringResource(id = R.string.camera_settings_end_recording_no_motion),
                        checked = endRecordingWhenMotionStops == true,
                        onCheckedChange = { viewModel.setEndRecordingWhenMotionStops(it) },
                    )
                }
            }
        }
    }
    val successfullySavedNewSetting =
        changeIntSettingViewState.isSavedSuccessfully
    // The key is the save result, so the effect reruns whenever it changes between null, true and
    // false. A null value does nothing.
    LaunchedEffect(key1 = successfullySavedNewSetting) {
        // True raises the positive banner and false the negative one. Either way, clearChangeSaved
        // is called after the banner flag is set.
        successfullySavedNewSetting?.let { isSavedSuccessfully ->
            if (isSavedSuccessfully)
                isPositiveBannerVisible = true
            else
                isNegativeBannerVisible = true
            viewModel.clearChangeSaved()
        }
    }

    // Both banners take the status bar's colour, and each one hides itself through its dismiss callback.
    EagleSettingPositiveBanner(
        color = statusBarColor,
        enabled = isPositiveBannerVisible
    ) {
        isPositiveBannerVisible = false
    }

    // Its dismiss callback clears only the negative flag. Both banners can be visible at once only
    // if both flags were set before either one was dismissed.
    EagleSettingNegativeBanner(
        color = statusBarColor,
        enabled = isNegativeBannerVisible
    ) { isNegativeBannerVisible = false }
}
