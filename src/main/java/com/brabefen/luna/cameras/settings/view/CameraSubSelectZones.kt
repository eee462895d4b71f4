/*
 * Shows a landscape screen where the user marks cells of a grid laid over a camera preview image
 * as detection or privacy zones, then saves them. CameraSubSelectZones collects the view model's
 * camera and save states, keeps the selected cell list and the tooltip flag, and hands both with
 * callbacks to Content, which draws the top bar, the grid selector over the thumbnail and the
 * tooltip. Selection changes travel from ZoneSelector through onZonesSelected into selectedZones.
 * Save copies the incoming CameraZone with those cells and passes it to onSave. The result comes
 * back through customSettingViewState, and a preview load failing with 400 or 404 triggers one
 * camera refresh.
 */
package com.brabefen.luna.cameras.settings.view

import android.annotation.SuppressLint
import android.app.Activity
import android.content.pm.ActivityInfo
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.material.Scaffold
import androidx.compose.material.TopAppBar
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.ui.ExperimentalComposeUiApi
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
import androidx.compose.ui.text.style.TextAlign
import coil.compose.AsyncImagePainter
import coil.network.HttpException
import com.brabefen.luna.R
import com.brabefen.luna.cameras.ThumbnailUtil
import com.brabefen.luna.cameras.ZoneColors
import com.brabefen.luna.cameras.ZoneSelector
import com.brabefen.luna.cameras.settings.viewmodel.CameraSettingsViewModel
import com.brabefen.luna.constants.Prefs
import com.brabefen.luna.model.doorbell.Doorbell
import com.brabefen.luna.model.doorbell.settings.EagleSettings.CameraZone
import com.brabefen.luna.ui.widgets.ArrowPosition
import com.brabefen.luna.ui.widgets.Tooltip
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.brabefen.luna.utils.viewmodel.successOrNull
import com.pelnetro.design.composables.PelneTroIcon
import com.pelnetro.design.composables.PelneTroLabelLargeText
import com.pelnetro.design.composables.PelneTroProgressSpinnerModal
import com.pelnetro.design.composables.button.PelneTroTertiaryButton
import com.pelnetro.design.composables.material3.PelneTroSnackBarHost
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme
import com.pelnetro.design.theme.blue200
import com.pelnetro.design.theme.red400
import java.net.HttpURLConnection

/**
 * Detection colours set only a half-transparent red for selected cells and leave unselected cells
 * without a colour.
 */
private val detectionZoneColors = ZoneColors(
    unselectedColor = null,
    selectedColor = red400.copy(alpha = 0.5f),
)
/**
 * Privacy colours are the opposite of detection: only unselected cells get a colour, blue200, and
 * selected cells get none.
 */
private val privacyZoneColors = ZoneColors(unselectedColor = blue200, selectedColor = null)

@SuppressLint("SourceLockedOrientationActivity")
@Composable
internal fun CameraSubSelectZones(
    viewModel: CameraSettingsViewModel,
    camera: Doorbell,
    detectionZones: CameraZone,
    onZoneSaved: () -> Unit,
    onNavigateBack: () -> Unit,
    onSave: (CameraZone) -> Unit,
    type: ZoneType,
) {
    val context = LocalContext.current
    // Stays null when the context is not an Activity, and then the orientation lock below does
    // nothing.
    val activity = context as? Activity

    // Keyed on Unit, so it starts once each time this screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        viewModel.listenForUpdatedImage(camera)
    }

    val customSettingState by viewModel.customSettingViewState.collectAsState()
    val snackbarHostState = remember { SnackbarHostState() }
    val snackbarMessage = stringResource(R.string.detectionZoneFailed)
    // This title is the tooltip-title string for the zone type and is used only as the snackbar
    // text; Content picks its own screen title.
    val title = if (type == ZoneType.Privacy) {
        stringResource(R.string.privacy_zone_tooltip_title)
    } else {
        stringResource(R.string.motion_detection_zone_tooltip_title)
    }

    // Runs again for each new save state, but acts only once a save has finished and
    // isSavedSuccessfully is not null. On success it calls onZoneSaved before clearChangeSaved; on
    // failure it shows a short snackbar.
    LaunchedEffect(customSettingState) {
        if (!customSettingState.isInProgress) {
            customSettingState.isSavedSuccessfully?.let { savedSuccessfully ->
                if (savedSuccessfully) {
                    onZoneSaved()
                    viewModel.clearChangeSaved()
                } else {
                    snackbarHostState.showSnackbar(title, snackbarMessage, duration = SnackbarDuration.Short)
                }
            }
        }
    }

    // Drives the saving spinner below and is read again each time the state changes.
    val saveFlowInProgress =
        customSettingState.isInProgress
    // Remembered with no key, so a later detectionZones value does not reset the cells the user
    // has already picked.
    var selectedZones by remember { mutableStateOf(detectionZones.zones) }
    // Read from Prefs only when first remembered. After that, dismissTooltip writes false both to
    // Prefs and to this state, so the tooltip stays hidden for this zone type.
    var showTooltip by remember {
        mutableStateOf(
            when (type) {
                ZoneType.Privacy -> Prefs.getShowPrivacyTooltip()
                ZoneType.Detection -> Prefs.getShowDetectionTooltip()
            }
        )
    }

    // Locks the screen to landscape while this screen is shown
    DisposableEffect(key1 = Unit) {
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        onDispose {
            // On leaving, the screen is set to portrait, not back to whatever orientation it had
            // before.
            activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
    }

    val cameraViewState by viewModel.cameraViewState.collectAsState()

    // The saving spinner and the updating spinner are checked separately, so both can be shown at
    // the same time.
    if (saveFlowInProgress) {
        PelneTroProgressSpinnerModal(
            stringResource(R.string.progress_spinner_message_saving_motion_detection_zones),
        )
    }
    if (cameraViewState is ViewModelResult.Processing) {
        PelneTroProgressSpinnerModal(stringResource(R.string.common_updating))
    }

    // Inside run, this.camera is the camera from the success value, not the camera parameter, so
    // the preview URL and token come from the latest loaded state.
    cameraViewState.successOrNull()?.run {
        val previewUrl = this.camera.recentImage.url
        val previewToken = this.camera.contentToken
        Content(
            url = previewUrl,
            contentToken = previewToken,
            zone = detectionZones,
            onNavigateBack = onNavigateBack,
            onSaveZonesClicked = { onSave.invoke(detectionZones.copy(zones = selectedZones)) },
            snackbarHostState = snackbarHostState,
            type = type,
            showTooltip = showTooltip,
            dismissTooltip = {
                when (type) {
                    ZoneType.Privacy -> Prefs.setShowPrivacyTooltip(false)
                    ZoneType.Detection -> Prefs.setShowDetectionTooltip(false)
                }
                showTooltip = false
            },
            onZonesSelected = { selectedZones = it },
            onRefresh = { viewModel.refreshCamera() }
        )
    }
}

@OptIn(ExperimentalComposeUiApi::class)
@Composable
private fun Content(
    modifier: Modifier = Modifier,
    url: String?,
    contentToken: String?,
    zone: CameraZone,
    onNavigateBack: () -> Unit,
    onSaveZonesClicked: () -> Unit,
    snackbarHostState: SnackbarHostState,
    type: ZoneType,
    showTooltip: Boolean,
    dismissTooltip: () -> Unit,
    onZonesSelected: (List<Int>) -> Unit,
    onRefresh: () -> Unit,
) {
    val title = if (type == ZoneType.Detection) {
        stringResource(R.string.motion_detection_zones_title)
    } else {
        stringResource(R.string.privacy_zones_title)
    }
    // Save stays disabled until the user changes the selection at least once.
    var isSaveEnabled by remember { mutableStateOf(false) }
    // Guards the refresh so that only the first 400 or 404 preview failure calls onRefresh. It is
    // never reset here.
    var isError by remember { mutableStateOf(false) }
    MainTheme {
        Scaffold(
            modifier = modifier.fillMaxSize(),
            topBar = {
                TopAppBar(
                    navigationIcon = {
                        PelneTroIcon(
                            icon = Icons.ARROW_LEFT,
                            modifier = Modifier.clickable { onNavigateBack.invoke() },
                        )
                    },
                    title = {
                        PelneTroLabelLargeText(text = title)
                    },
                    actions = {
                        PelneTroTertiaryButton(
                            modifier = Modifier
                                .wrapContentWidth(),
                            text = stringResource(R.string.common_save),
                            isEnabled = isSaveEnabled,
                            onClick = onSaveZonesClicked
                        )
                    },
                    backgroundColor = MainTheme.colors.contentInversePrimary,
                )
            },
            snackbarHost = {
                PelneTroSnackBarHost(
                    modifier = Modifier.fillMaxWidth(),
                    hostState = snackbarHostState,
                    icons = Icons.EXCLAMATION_CIRCLE
                )
            }
        ) { paddingValues ->
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(paddingValues),
            ) {
                val resolution = zone.resolution
                // The resolution must hold at least two entries: index 0 is the column count and
                // index 1 is the row count.
                val cols = resolution[0]
                val rows = resolution[1]
                // The stored cells are used only when their count matches the grid. For example,
                // resolution [4, 3] needs 12 cells; if 10 are stored, 12 default cells are built
                // instead (all 1 for Detection, all 0 for Privacy).
                val zones = if (zone.zones.size == rows * cols) {
                    zone.zones
                } else {
                    List(rows * cols) { // init cells, all false for privacy/ all true for detection

                        if (type == ZoneType.Detection) 1 else 0
                    }
                }
                // The trailing lambda receives the painter's load states, and only Error states
                // are checked.
                val painter = ThumbnailUtil.getThumbnailPainter(
                    previewUrl = url,
                    contentToken = contentToken,
                ) {
                    if (it is AsyncImagePainter.State.Error) {
                        // The status code stays null when the error is not an HttpException or has
                        // no response, so such failures never cause a refresh.
                        val httpEx = it.result.throwable as? HttpException
                        val code = httpEx?.response?.code
                        // Refreshes the camera once when the preview image can't be loaded
                        if (!isError && (code == HttpURLConnection.HTTP_BAD_REQUEST || code == HttpURLConnection.HTTP_NOT_FOUND)) {
                            onRefresh.invoke()
                            isError = true
                        }
                    }
                }
                // Width is the column count and height the row count, matching how the cell list's
                // length was checked above.
                ZoneSelector(
                    modifier = Modifier
                        .fillMaxSize(),
                    zone = zones,
                    width = cols,
                    height = rows,
                    background = painter,
                    colors = if (type == ZoneType.Detection) {
                        detectionZoneColors
                    } else {
                        privacyZoneColors
                    },
                    onSelectionChanged = {
                        isSaveEnabled = true
                        onZonesSelected(it)
                    },
                    label = if (type == ZoneType.Detection) stringResource(R.string.viewer_zones_detection_disclaimer) else null
                )
                // The tooltip is drawn after ZoneSelector in the Box, so it sits above the grid,
                // aligned to the top center.
                if (showTooltip) {
                    val content = when (type) {
                        ZoneType.Privacy -> stringResource(R.string.common_privacy_zone_tooltip)
                        ZoneType.Detection -> stringResource(R.string.common_motion_detection_zone_tooltip)
                    }
                    Tooltip(modifier = Modifier.align(Alignment.TopCenter).padding(top = MainTheme.dimens.spacing40),
                        text = content,
                        arrowPosition = ArrowPosition.NO_ARROW,
                        onDismiss = dismissTooltip,
                        textAlign = TextAlign.Start
                        )
                }
            }
        }
    }
}
