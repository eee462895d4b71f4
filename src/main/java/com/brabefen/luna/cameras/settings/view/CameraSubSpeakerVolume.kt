/*
 * Shows a full-screen speaker volume setting with a 0 to 10 slider inside a themed scaffold, then
 * a success or failure banner once a save result arrives. While on screen it keeps a
 * volume-observing job from the view model running. When it leaves composition it cancels that job
 * and clears the int-setting view state. The slider reads changeIntSettingViewState and sends each
 * picked value to setSpeakerVolume. A LaunchedEffect turns a non-null isSavedSuccessfully into one
 * of two local banner flags, then calls clearChangeSaved.
 */
package com.brabefen.luna.cameras.settings.view

import com.brabefen.luna.R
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.brabefen.luna.cameras.settings.viewmodel.CameraSettingsViewModel
import com.pelnetro.design.composables.PelneTroTopBar
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme

@Composable
fun CameraSubSpeakerVolume(viewModel: CameraSettingsViewModel, statusBarColor: Int, onTopAppBarClickLeft: () -> Unit) {
    val context = LocalContext.current

    // Keyed on Unit, so observation starts once per entry into composition, not on every
    // recomposition.
    DisposableEffect(Unit) {
        val positionCollectJob = viewModel.observeIntSpeakerVolume()

        onDispose {
            positionCollectJob.cancel()
            // Clearing on dispose keeps a later visit from starting with this visit's setting
            // state.
            viewModel.clearChangeIntSettingViewState()
        }
    }

    // Banner flags are local to this composition; remember keeps them across recompositions.
    var showSuccessBanner by remember { mutableStateOf(false) }
    var showFailureBanner by remember { mutableStateOf(false) }
    val changeIntSettingViewState = viewModel.changeIntSettingViewState.collectAsState()

    // The bounds are inclusive, so the slider has eleven steps, and 0 gets its own label.
    val minVolumeLevel = 0
    val maxVolumeLevel = 10
    val range = minVolumeLevel..maxVolumeLevel

    MainTheme {
        Surface(
            modifier = Modifier.fillMaxSize()
        ) {
            Scaffold(
                topBar = {
                    PelneTroTopBar(
                        title = stringResource(id = R.string.ios_setting_camera_speaker_volume),
                        leftIcon = Icons.ARROW_LEFT.resId,
                        onClickLeft = onTopAppBarClickLeft
                    )
                },
            ) { innerPadding ->

                EagleSettingSlider(
                    modifier = Modifier.padding(innerPadding),
                    viewState = changeIntSettingViewState.value,
                    description = stringResource(id = R.string.cam_stt_speaker),
                    range = range,
                    contentDescription = stringResource(id = R.string.ios_setting_camera_speaker_volume),
                    onCreateRightLabel = { value ->
                        if (value == 0) {
                            // A value of 0 shows the "off" string, while 7 shows "7".
                            context.getString(R.string.ios_setting_value_off)
                        } else {
                            value.toString()
                        }
                    },
                    onNewIntValueSet = { viewModel.setSpeakerVolume(it) },
                    onDismissBanners = {
                        showSuccessBanner = false
                        showFailureBanner = false
                    }
                )
            }
        }
    }

    val savedSuccessfully = changeIntSettingViewState.value.isSavedSuccessfully
    LaunchedEffect(savedSuccessfully) {
        // Null means no pending result and does nothing; true raises the success flag, false
        // raises the failure flag.
        savedSuccessfully?.let { saved ->
            if (saved) showSuccessBanner = true else showFailureBanner = true
            // Called right after a flag is raised, so each result is acted on once for this key.
            viewModel.clearChangeSaved()
        }
    }

    // Each banner's dismiss callback resets only its own flag.
    EagleSettingPositiveBanner(color = statusBarColor, enabled = showSuccessBanner) { showSuccessBanner = false }
    EagleSettingNegativeBanner(color = statusBarColor, enabled = showFailureBanner) { showFailureBanner = false }
}
