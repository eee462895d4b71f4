/*
 * Renders the motion detection sensitivity settings screen for a doorbell camera and picks one of
 * two bodies by camera type. EagleOutdoor and EagleDoorbell cameras get a body that keeps the
 * device in PIR test mode while it is shown and draws five radio options from the integer setting
 * the view model emits. Other cameras get one radio item per EagleSettings.Level entry, seeded
 * once from the cached camera view state. Both bodies observe the sensitivity while composed, then
 * cancel that job and clear the change state on leaving, while the outer screen turns the save
 * result into a banner.
 */
package com.brabefen.luna.cameras.settings.view

import com.brabefen.luna.R
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.Scaffold
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource

import com.brabefen.luna.cameras.settings.viewmodel.CameraSettingsViewModel
import com.brabefen.luna.model.doorbell.Doorbell
import com.brabefen.luna.model.doorbell.settings.EagleSettings
import com.brabefen.luna.model.doorbell.settings.getLevelStringResourceId
import com.brabefen.luna.model.doorbell.settings.toLevelString
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.composables.PelneTroParagraphSmallText
import com.pelnetro.design.composables.PelneTroTopBar
import com.pelnetro.design.composables.PelneTroVerticalSpacer16
import com.pelnetro.design.composables.listItem.PelneTroRadioItem
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme

/**
 * Hosts the themed Scaffold and top bar, and draws both banners after the themed surface so they
 * render above the content.
 */
@Composable
fun CameraSubMotionDetectionSensitivity(
    viewModel: CameraSettingsViewModel,
    camera: Doorbell,
    statusBarColor: Int,
    onTopAppBarClickLeft: () -> Unit,
) {
    // Banner flags survive recomposition; the save-result effect sets them and each banner's
    // onDismiss resets its own flag.
    val showPositiveBanner = remember { mutableStateOf(false) }
    val showNegativeBanner = remember { mutableStateOf(false) }
    // The same view state is collected in the PIR body, which reads its value while this screen
    // reads only the save result.
    val changeViewState by viewModel.changeIntSettingViewState.collectAsState()
    MainTheme {
        Surface(modifier = Modifier.fillMaxSize()) {

            Scaffold(
                topBar = {
                    PelneTroTopBar(
                        title = stringResource(R.string.setting_motion_detection_sensitivity_title),
                        leftIcon = Icons.ARROW_LEFT.resId,
                        onClickLeft = { onTopAppBarClickLeft() }
                    )
                },
                content = { paddingValues ->
                    when (camera.cameraType) {
                        // Only this branch receives the Scaffold's content padding.
                        Doorbell.CameraType.EagleOutdoor, Doorbell.CameraType.EagleDoorbell -> {
                            PIRTestMotionSensitivity(Modifier.padding(paddingValues), viewModel, camera)
                        }
                        else -> {
                            SimpleIntSettingMotionSensitivity(viewModel)
                        }
                    }

                    val buildSaved = changeViewState.isSavedSuccessfully
                    LaunchedEffect(buildSaved) {
                        // A true result shows the positive banner and a false one the negative
                        // banner; any other value is treated as no pending result. After either
                        // banner is raised, clearChangeSaved is called, and the effect runs again
                        // only when this key changes.
                        when (buildSaved) {
                            true -> {
                                showPositiveBanner.value = true
                                viewModel.clearChangeSaved()
                            }
                            false -> {
                                showNegativeBanner.value = true
                                viewModel.clearChangeSaved()
                            }
                            else -> {
                                // No-op
                            }
                        }
                    }
                }
            )
        }
    }

    // Both banners take the status bar colour passed in by the caller.
    EagleSettingPositiveBanner(
        color = statusBarColor,
        enabled = showPositiveBanner.value,
        onDismiss = { showPositiveBanner.value = false }
    )

    EagleSettingNegativeBanner(
        color = statusBarColor,
        enabled = showNegativeBanner.value,
        onDismiss = { showNegativeBanner.value = false }
    )
}

@Composable
private fun PIRTestMotionSensitivity(
    modifier: Modifier,
    viewModel: CameraSettingsViewModel,
    camera: Doorbell
) {
    val changeViewState by viewModel.changeIntSettingViewState.collectAsState()
    val context = LocalContext.current
    // The list order is the top-to-bottom order of the radio items.
    val levelOptions = listOf(
        EagleSettings.Level.VERY_LOW,
        EagleSettings.Level.LOW,
        EagleSettings.Level.MEDIUM,
        EagleSettings.Level.HIGH,
        EagleSettings.Level.VERY_HIGH,
    )

    // Keyed on the view model, so test mode restarts only if a different instance is passed. On
    // disposal the job from startPirTestMode is cancelled before stopPirTestMode is called.
    DisposableEffect(viewModel) {
        val job = viewModel.startPirTestMode(camera)
        onDispose {
            job.cancel()
            viewModel.stopPirTestMode(camera)
        }
    }
    // Keyed on Unit, so observation starts once per entry into composition, and clearing the view
    // state on exit stops a later visit from showing a stale value.
    DisposableEffect(Unit) {
        val job = viewModel.observeIntMotionDetectionSensitivity()
        onDispose {
            job.cancel()
            viewModel.clearChangeIntSettingViewState()
        }
    }

    // A null value means the setting has not loaded yet, so nothing is drawn. Values 0 to 4 map
    // to VERY_LOW through VERY_HIGH, and any other value throws.
    val level = changeViewState.value?.let {
        when (it) {
            0 -> EagleSettings.Level.VERY_LOW
            1 -> EagleSettings.Level.LOW
            2 -> EagleSettings.Level.MEDIUM
            3 -> EagleSettings.Level.HIGH
            4 -> EagleSettings.Level.VERY_HIGH
            else -> throw IllegalArgumentException("$it can't be converted to EagleSettings.Level")
        }
    }
    // Until a value arrives, nothing below the top bar is drawn.
    level?.let { currentSetting ->
        Column(modifier = modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {

            PelneTroVerticalSpacer16()

            PelneTroParagraphMediumText(
                modifier = Modifier.padding(horizontal = MainTheme.dimens.spacing16),
                text = stringResource(
                    R.string.setting_motion_sensitivity_set_temporary_sensitivity
                )
            )
            PelneTroVerticalSpacer16()

            // Each option yields one radio item, checked when it equals the level decoded for this
            // composition.
            levelOptions.map { option ->
                PelneTroRadioItem(
                    title = option.toLevelString(context),
                    checked = currentSetting == option,
                    onCheckedChange = { _ ->
                        if (option != changeViewState.value?.let { index ->
                                when (index) {
                                    0 -> EagleSettings.Level.VERY_LOW
                                    1 -> EagleSettings.Level.LOW
                                    2 -> EagleSettings.Level.MEDIUM
                                    3 -> EagleSettings.Level.HIGH
                                    4 -> EagleSettings.Level.VERY_HIGH
                                    else -> throw IllegalArgumentException("$index can't be converted to EagleSettings.Level")
                                }
                            }) {
                            // The level is decoded again from the latest view state at tap time,
                            // and the setter is called only when the option differs. Example: with
                            // value 2 (MEDIUM), tapping MEDIUM does nothing and tapping HIGH calls
                            // setMotionDetectionSensitivity(HIGH). A value outside 0 to 4 throws
                            // here as well.
                            viewModel.setMotionDetectionSensitivity(option)
                        }
                    }
                )
            }

            PelneTroVerticalSpacer16()

            PelneTroParagraphSmallText(
                modifier = Modifier.padding(
                    horizontal = MainTheme.dimens.spacing16
                ),
                text = stringResource(
                    R.string.setting_motion_sensitivity_description
                )
            )
        }
    }
}

/**
 * Shown for camera types other than the two Eagle types, with selection kept in local state rather
 * than read from the observed integer.
 */
@Composable
private fun SimpleIntSettingMotionSensitivity(
    viewModel: CameraSettingsViewModel
) {
    DisposableEffect(Unit) {
        val job = viewModel.observeIntMotionDetectionSensitivity()
        onDispose {
            job.cancel()
            viewModel.clearChangeIntSettingViewState()
        }
    }

    // Computed once with no key: if cameraViewState is not a Success, or the sensitivity is null,
    // the initial selection is MEDIUM. Later changes to cameraViewState do not update it.
    val settings = remember {
        val state = viewModel.cameraViewState.value as? ViewModelResult.Success
        val viewState = state?.value
        mutableStateOf(viewState?.settings?.motionDetection?.sensitivity ?: EagleSettings.Level.MEDIUM)
    }

    Column(modifier = Modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {

        PelneTroParagraphMediumText(
            modifier = Modifier.padding(all = MainTheme.dimens.spacing16),
            text = stringResource(R.string.setting_motion_detection_sensitivity_description)
        )

        LazyColumn {
            // Levels appear in enum declaration order. A tap moves the check mark at once and
            // calls the setter, even when that level is already selected.
            EagleSettings.Level.entries.let { levels ->
                items(levels) { level ->

                    PelneTroRadioItem(
                        title = stringResource(level.getLevelStringResourceId()),
                        checked = settings.value == level,
                        onCheckedChange = { check ->
                            settings.value = level
                            viewModel.setMotionDetectionSensitivity(level)
                        }
                    )
                }
            }
        }
    }
}
