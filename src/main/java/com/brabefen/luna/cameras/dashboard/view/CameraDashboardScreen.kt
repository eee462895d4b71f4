/*
 * Builds the camera dashboard screen. DashboardHomeScreen collects the view model's state flow and
 * passes it, along with navigation callbacks, to Content, which shows a spinner, an error prompt
 * or the camera list. On success, the cameras go through DeviceListSorter and then CameraList,
 * which draws the reorder and layout-toggle controls, an optional reorder tooltip and
 * pull-to-refresh, and then hands the items to a two-column grid or a single column. Each card's
 * badges come from getCameraDisplayOptions, which turns telemetry, status strings and settings
 * into a CameraDisplayOptions. The grid/list choice lives in Compose state and is saved to Prefs
 * on every toggle.
 */
package com.brabefen.luna.cameras.dashboard.view

import android.app.ActivityOptions
import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.pullrefresh.PullRefreshIndicator
import androidx.compose.material.pullrefresh.pullRefresh
import androidx.compose.material.pullrefresh.rememberPullRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.onPlaced
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import com.brabefen.luna.R
import com.brabefen.luna.cameras.components.CameraDisplayOptions
import com.brabefen.luna.cameras.dashboard.DeviceListSorter
import com.brabefen.luna.cameras.dashboard.relativeTimeFormatter
import com.brabefen.luna.cameras.dashboard.viewmodel.CameraDashboardViewModel
import com.brabefen.luna.cameras.livestream.CameraLiveStreamActivity
import com.brabefen.luna.cameras.settings.CameraSettingsActivity
import com.brabefen.luna.commons.widgets.TwoIconToggleButton
import com.brabefen.luna.constants.Prefs
import com.brabefen.luna.model.doorbell.Doorbell
import com.brabefen.luna.ui.widgets.ArrowPosition
import com.brabefen.luna.ui.widgets.Tooltip
import com.pelnetro.design.composables.PelneTroIcon
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.composables.PelneTroProgressSpinner
import com.pelnetro.design.composables.PelneTroVerticalSpacer20
import com.pelnetro.design.composables.PelneTroVerticalSpacer32
import com.pelnetro.design.composables.PelneTroVerticalSpacer4
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme
import java.time.ZonedDateTime

@Composable
fun DashboardHomeScreen(
    viewModel: CameraDashboardViewModel,
    onReorderCameras: () -> Unit,
    showTooltip: Boolean,
    onDismissTooltip: () -> Unit
) {
    // collectAsState recomposes this screen each time the view model emits a new dashboard state.
    val dashboardViewState by viewModel.cameraDashboardViewState.collectAsState()
    val context = LocalContext.current
    // Prefs is read only on first composition; after that the remembered state is the source of
    // truth and survives recomposition.
    val isGrid: MutableState<Boolean> = remember { mutableStateOf(Prefs.getCameraDisplayModeGrid()) }

    MainTheme {
        Content(
            state = dashboardViewState,
            isGrid.value,
            { isGrid.value = !isGrid.value; Prefs.setCameraDisplayMode(isGrid.value) },
            { viewModel.updateHouseCameras() },
            {
                // Both navigation callbacks build the same slide animation bundle, so settings and
                // live stream open with identical transitions.
                val options = ActivityOptions
                    .makeCustomAnimation(
                        context,
                        R.anim.luna_slide_in_left,
                        R.anim.luna_slide_out_right
                    )
                    .toBundle()

                context.startActivity(
                    CameraSettingsActivity.createIntent(context, it),
                    options
                )
            },
            {
                val options = ActivityOptions
                    .makeCustomAnimation(
                        context,
                        R.anim.luna_slide_in_left,
                        R.anim.luna_slide_out_right
                    )
                    .toBundle()
                // The wake-up request is sent before the live stream activity starts, so it goes
                // out while the new screen is still launching; the current wall-clock millis are
                // passed along in the intent.
                viewModel.sendCameraWakeup(it.id)

                context.startActivity(
                    CameraLiveStreamActivity.createIntent(
                        context,
                        it.id,
                        it.houseID,
                        System.currentTimeMillis()
                    ),
                    options
                )
            },
            onReorderCameras,
            onDismissTooltip,
            showTooltip
        )
    }
}

@Composable
private fun Content(
    state: CameraDashboardViewModel.CameraDashboardViewState,
    isGrid: Boolean,
    toggleIsGrid: () -> Unit,
    refresh: () -> Unit,
    onClickCameraSettings: (Doorbell) -> Unit,
    onClickCameraLivestream: (Doorbell) -> Unit,
    onReorderCameras: () -> Unit,
    onDismissTooltip: () -> Unit,
    showTooltip: Boolean
) {
    // Kept in remembered state so the last value persists while the screen is in the Loading or
    // Failure branch.
    var isRefreshing by remember { mutableStateOf(false) }
    when (state) {
        is CameraDashboardViewModel.CameraDashboardViewState.Success -> {
            // The pull indicator spins only when both flags are true; a refresh with
            // showRefreshIcon false runs without the spinner.
            isRefreshing = state.isRefreshing && state.showRefreshIcon
            val context = LocalContext.current
            // Keyed on the state instance, so the sorter is rebuilt only when a new Success object
            // arrives, not on every recomposition.
            val deviceListState = remember(state) {
                derivedStateOf {
                    DeviceListSorter(
                        state.cameras,
                        state.cameras.firstOrNull()?.houseID ?: "default",
                        context
                    )
                }
            }

            CameraList(
                deviceListState.value.sortedDevices,
                isGrid,
                isRefreshing,
                toggleIsGrid,
                refresh,
                onClickCameraSettings,
                onClickCameraLivestream,
                onReorderCameras,
                showTooltip,
                onDismissTooltip
            )
        }

        is CameraDashboardViewModel.CameraDashboardViewState.Failure -> {
            // Failure fills the whole screen with a disabled-style background and centers an icon
            // above the prompt text.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .background(MainTheme.colors.backgroundDisabled),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                PelneTroIcon(
                    modifier = Modifier
                        .padding(MainTheme.dimens.spacing16)
                        .size(MainTheme.dimens.spacing64),
                    icon = Icons.EXCLAMATION_CIRCLE
                )
                PelneTroVerticalSpacer20()
                PelneTroParagraphMediumText(
                    modifier = Modifier.padding(horizontal = MainTheme.dimens.spacing16),
                    text = stringResource(id = R.string.camera_dashboard_failed_prompt),
                    textAlign = TextAlign.Center
                )
            }
        }

        // Loading is a singleton object, so it is matched by equality rather than by an is-check.
        CameraDashboardViewModel.CameraDashboardViewState.Loading -> {
            Box(
                modifier = Modifier
                    .fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                PelneTroProgressSpinner(text = stringResource(id = R.string.loading))
            }
        }
    }
}

@OptIn(ExperimentalMaterialApi::class)
@Composable
private fun CameraList(
    itemsList: List<Doorbell>,
    isGrid: Boolean,
    isRefreshing: Boolean,
    toggleIsGrid: () -> Unit,
    refresh: () -> Unit,
    onClickSettings: (Doorbell) -> Unit,
    onClickDoorbell: (Doorbell) -> Unit,
    onClickReorder: () -> Unit,
    showTooltip: Boolean,
    onDismissTooltip: () -> Unit,
) {
    // The pull state calls refresh when the user releases past the threshold; isRefreshing then
    // controls whether the indicator stays visible.
    val state = rememberPullRefreshState(isRefreshing, refresh)

    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(bottom = MainTheme.dimens.spacing8)
            .padding(horizontal = MainTheme.dimens.spacing16)
            .pullRefresh(state)
    ) {
        PelneTroVerticalSpacer4()
        // Written by the reorder icon's onPlaced callback and read inside the tooltip offset; it
        // stays Offset.Zero while the icon is not shown.
        var buttonCoordinates by remember { mutableStateOf(Offset.Zero) }
        // Zero until the tooltip is first measured, so the first placement uses a width of 0 and
        // shifts once onSizeChanged reports.
        var tooltipSize by remember { mutableStateOf(IntSize.Zero) }
        val dimensRes = MainTheme.dimens.spacing12
        // The spacing is converted from dp to pixels with the current density, because the offset
        // lambda works in integer pixels.
        val spacing = LocalDensity.current.run { dimensRes.roundToPx() }

        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // With exactly one camera there is nothing to reorder or lay out in columns, so a
                // spacer keeps the header height instead; an empty list still takes the else
                // branch and shows the controls.
                if (itemsList.size == 1) {
                    PelneTroVerticalSpacer32()
                } else {
                    PelneTroIcon(
                        modifier = Modifier
                            .clickable(onClick = onClickReorder)
                            .onPlaced { layoutCoordinates ->
                                buttonCoordinates = layoutCoordinates.positionInParent()
                            },
                        icon = Icons.PENCIL
                    )
                    TwoIconToggleButton(
                        tint = MainTheme.colors.contentSecondary,
                        checkedIcon = Icons.ONE_COLUMN_SWITCH,
                        uncheckedIcon = Icons.TWO_COLUMN_SWITCH,
                        checked = isGrid,
                        onClick = toggleIsGrid
                    )
                    PelneTroVerticalSpacer4()
                }
            }
            // A single camera is always shown in the column layout, even when the grid preference
            // is on.
            if (isGrid && itemsList.size > 1) {
                GridLayout(
                    items = itemsList,
                    onClickSettings = onClickSettings,
                    onClickDoorbell = onClickDoorbell
                ) { camera ->
                    getCameraDisplayOptions(camera, true)
                }
            } else {
                ColumnLayout(
                    items = itemsList,
                    onClickSettings = onClickSettings,
                    onClickDoorbell = onClickDoorbell
                ) { camera ->
                    getCameraDisplayOptions(camera, false)
                }
            }
        }

        if (showTooltip) {
            val spacing24 = MainTheme.dimens.spacing24
            // Places the tooltip below the reorder icon, shifted left by its own width minus twice the spacing
            val modifier = Modifier.offset {
                // Example: icon x 300px, tooltip width 200px, spacing 12dp at density 2 (24px)
                // gives offsetX = 300 - (200 - 48) = 148.
                val offsetX = buttonCoordinates.x.toInt() - (tooltipSize.width - (spacing * 2))
                // The tooltip sits 24dp below the icon's top edge, converted to pixels inside the
                // offset lambda's density scope.
                val offsetY = buttonCoordinates.y.toInt() + spacing24.roundToPx()
                IntOffset(offsetX, offsetY)
            }

            Tooltip(
                modifier = modifier
                    .onSizeChanged {
                        // Storing the measured size triggers another placement pass that uses the
                        // real width.
                        tooltipSize = it
                    },
                text = stringResource(id = R.string.camera_dashboard_reorder_prompt),
                arrowPosition = ArrowPosition.FAR_END,
                onDismiss = onDismissTooltip
            )
        }
        // It is drawn last in the Box, so the indicator appears above both the list and the
        // tooltip.
        PullRefreshIndicator(
            refreshing = isRefreshing,
            state = state,
            modifier = Modifier.align(Alignment.TopCenter),
        )
    }
}

@Composable
private fun ColumnLayout(
    modifier: Modifier = Modifier,
    items: List<Doorbell>,
    onClickSettings: (Doorbell) -> Unit,
    onClickDoorbell: (Doorbell) -> Unit,
    getCameraDisplayOptions: (Doorbell) -> CameraDisplayOptions
) {
    val context = LocalContext.current

    // Items are spaced 16dp apart vertically and centered horizontally within the column.
    LazyColumn(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(MainTheme.dimens.spacing16),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Keys must be unique within the list; a camera without an id gets a key from its
        // position so it cannot clash with another.
        itemsIndexed(items, key = { index, it -> it.id ?: "position-$index" }) { _, cameraDetails ->
            ColumnItemContent(
                item = cameraDetails,
                items = items,
                cameraDisplayOptions = getCameraDisplayOptions,
                openCameraSettings = onClickSettings,
                openLiveStream = onClickDoorbell,
                context = context
            )
        }
    }
}

@Composable
private fun GridLayout(
    modifier: Modifier = Modifier,
    items: List<Doorbell>,
    onClickSettings: (Doorbell) -> Unit,
    onClickDoorbell: (Doorbell) -> Unit,
    cameraDisplayOptions: (Doorbell) -> CameraDisplayOptions
) {
    val context = LocalContext.current

    // Two fixed columns with 8dp between rows and 16dp between columns; item keys use the same
    // id-or-position rule as the column list, so reordering keeps each card's state.
    LazyVerticalGrid(
        columns = GridCells.Fixed(2),
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(MainTheme.dimens.spacing8),
        horizontalArrangement = Arrangement.spacedBy(MainTheme.dimens.spacing16)
    ) {
        itemsIndexed(items, key = { index, it -> it.id ?: "position-$index" }) { _, cameraDetails ->
            GridItemContent(
                item = cameraDetails,
                items = items,
                cameraDisplayOptions = cameraDisplayOptions,
                openCameraSettings = onClickSettings,
                openLiveStream = onClickDoorbell,
                context = context
            )
        }
    }
}

@Composable
fun rememberDateResolver(): (ZonedDateTime) -> String {
    val context = LocalContext.current
    return remember { { date -> formatRelativeTime(context, date) } }
}

private fun formatRelativeTime(
    context: Context,
    date: ZonedDateTime
): String {
    return relativeTimeFormatter(
        date = date,
        context = context,
    )
}

private fun isNotEagleIndoor(it: Doorbell): Boolean {
    return it.cameraType != Doorbell.CameraType.EagleIndoor
}

/**
 * Status strings are matched exactly; a null or unrecognized status falls through to Offline, and
 * "standby" counts as Online.
 */
private fun mapStatus(it: Doorbell) = when (it.status) {
    "doorbell_offline" -> CameraDisplayOptions.Status.Offline
    "standby" -> CameraDisplayOptions.Status.Online
    "doorbell_call_status_online" -> CameraDisplayOptions.Status.Online
    "doorbell_low_battery" -> CameraDisplayOptions.Status.LowBattery
    else -> CameraDisplayOptions.Status.Offline
}

private fun isDeviceDisabled(it: Doorbell): Boolean {
    // Only an explicit false counts as disabled; null settings or a null device or enabled flag
    // leave the camera enabled.
    return it.doorbellSettings?.device?.enabled == false
}

fun getCameraDisplayOptions(
    camera: Doorbell,
    isGrid: Boolean
): CameraDisplayOptions {
    // The badge flags below all use safe calls, so a camera with null telemetry gets false for
    // charging, full and empty.
    val batteryLevel = getBatteryLevel(camera)
    val displayMode =
        if (isGrid) CameraDisplayOptions.DisplayMode.Grid else CameraDisplayOptions.DisplayMode.List
    // Charging needs chargeError to be explicitly false; a null chargeError hides the charging
    // badge.
    val charging =
        camera.telemetry?.charging == true && camera.telemetry?.chargeError == false
    val chargingFull =
        camera.telemetry?.chargingFull == true && camera.telemetry?.chargeError == false
    val errorCharging =
        camera.telemetry?.batterySoc == 0 && camera.telemetry?.charging != true

    // The timestamp is parsed as an ISO zoned date-time, and a malformed string throws
    // DateTimeParseException; when there is no timestamp, the current time is used, so the card
    // reads as just seen.
    val lastSeen = camera.recentImage.timestamp?.let {
        ZonedDateTime.parse(it)
    } ?: ZonedDateTime.now()

    return CameraDisplayOptions(
        batteryLevel = batteryLevel,
        displayMode = displayMode,
        isCharging = charging,
        isChargeFull = chargingFull,
        isBatteryEmpty = errorCharging,
        date = lastSeen,
        status = mapStatus(camera),
        disabled = isDeviceDisabled(camera)
    )
}

private fun getBatteryLevel(it: Doorbell): CameraDisplayOptions.BatteryLevel {
    if (!isNotEagleIndoor(it)) return CameraDisplayOptions.BatteryLevel.NoBattery // Eagle indoor cameras report no battery level
    // A null charge maps to -1 and falls to NoBattery, as does any value above 100. Branches are
    // checked in order, so 25 matches the first range and yields Low, not Half.
    return when (it.telemetry?.batterySoc ?: -1) {
        in 0..25 -> CameraDisplayOptions.BatteryLevel.Low
        in 25..50 -> CameraDisplayOptions.BatteryLevel.Half
        in 51..75 -> CameraDisplayOptions.BatteryLevel.Sufficient
        in 76..100 -> CameraDisplayOptions.BatteryLevel.Full
        else -> CameraDisplayOptions.BatteryLevel.NoBattery
    }
}
