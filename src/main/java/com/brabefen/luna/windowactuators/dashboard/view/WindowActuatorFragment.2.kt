package com.brabefen.luna.windowactuators.dashboard.view

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstraintLayout

import com.brabefen.luna.commons.model.AAEDeviceType
import com.brabefen.luna.windowactuators.R
import com.brabefen.luna.windowactuators.dashboard.viewmodel.WindowActuatorDashboardViewModel
import com.brabefen.luna.windowactuators.model.dashboard.WindowActuatorDashBoardListData
import com.brabefen.luna.windowactuators.model.dashboard.WindowActuatorStatusType
import com.pelnetro.design.composables.PelneTroIcon
import com.pelnetro.design.composables.PelneTroProgressSpinner
import com.pelnetro.design.composables.PelneTroLabelLargeText
import com.pelnetro.design.composables.PelneTroLabelSmallText
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.composables.button.PelneTroSecondaryButton
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme

import org.slf4j.LoggerFactory

/**
 * The UNKNOWN default applies only when the argument is omitted. An explicit null reaches the else
 * branch, which shows the same unknown text.
 */
@Composable
fun GetActuatorStatus(
    type: WindowActuatorStatusType? = WindowActuatorStatusType.UNKNOWN,
    connected: Boolean
) =
    if (!connected) {
        // Connection is checked before the status, so a disconnected device always reads as
        // offline, whatever its last known status.
        stringResource(R.string.window_actuator_dashboard_offline)
    } else {
        when (type) {
            WindowActuatorStatusType.OPEN -> stringResource(R.string.window_actuator_dashboard_open)
            WindowActuatorStatusType.CLOSE -> stringResource(R.string.window_actuator_dashboard_closed)
            WindowActuatorStatusType.HALF -> stringResource(R.string.window_actuator_dashboard_half)
            WindowActuatorStatusType.VENT -> stringResource(R.string.window_actuator_dashboard_vent)
            WindowActuatorStatusType.OBSTRUCTED -> stringResource(R.string.window_actuator_dashboard_obstructed)
            WindowActuatorStatusType.UNKNOWN -> stringResource(R.string.window_actuator_dashboard_status_unknown)
            WindowActuatorStatusType.MIXED -> stringResource(R.string.window_actuator_dashboard_mixed)
            else -> stringResource(R.string.window_actuator_dashboard_status_unknown)
        }
    }

@Composable
fun LoadScreen() {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        PelneTroProgressSpinner(
            contentDescription = stringResource(id = R.string.general_loading_regular),
        )
    }
}

@Composable
fun ControlModalTopBar(
    moreOptionVisible: Boolean,
    onMoreIconClicked: () -> Unit
) {
    Row(
        modifier = Modifier
            .padding(top = MainTheme.dimens.spacing12),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // Row arranges from the start, so this weighted spacer is what pushes the overflow icon to
        // the end edge.
        Spacer(modifier = Modifier.weight(1f))
        if (moreOptionVisible) {
            PelneTroIcon(modifier = Modifier
                .padding(horizontal = MainTheme.dimens.spacing20)
                .clickable { onMoreIconClicked() },
                icon = Icons.THREE_DOTS_SLASH, tint = MainTheme.colors.contentSecondary)
        }
    }
}

/**
 * Defined on ColumnScope so it can use align and weight. It must be called inside a Column that
 * has a bounded height.
 */
@Composable
fun ColumnScope.EmptyScreen(
    showMore: Boolean,
    emptyScreenType: WindowActuatorDashboardViewModel.EmptyScreenType,
    showTopBar: Boolean,
    onMoreIconClicked: () -> Unit,
    onAddDeviceClicked: () -> Unit
) {
    // This `when` and the text one below list every case with no else, so a new EmptyScreenType
    // fails to compile here. The button text below has an else and silently falls back to "add
    // devices".
    val icon = when (emptyScreenType) {
        WindowActuatorDashboardViewModel.EmptyScreenType.ONLY_LOCK_CONNECTED -> Icons.DEVICE_WA_HUB
        WindowActuatorDashboardViewModel.EmptyScreenType.NO_DEVICE_CONNECTED -> Icons.INFO_CIRCLE
        WindowActuatorDashboardViewModel.EmptyScreenType.ONLY_SUPPORT_WINDOW_ACTUATOR -> Icons.DEVICE_WA_GROUP
    }
    val buttonText = when (emptyScreenType) {
        WindowActuatorDashboardViewModel.EmptyScreenType.ONLY_LOCK_CONNECTED -> R.string.window_actuator_dashboard_window_actuator_configuration
        else -> R.string.general_menu_item_add_devices
    }
    val text = when (emptyScreenType) {
        WindowActuatorDashboardViewModel.EmptyScreenType.ONLY_LOCK_CONNECTED ->
            R.string.window_actuator_dashboard_window_actuator_configuration_instruction
        WindowActuatorDashboardViewModel.EmptyScreenType.NO_DEVICE_CONNECTED ->
            R.string.window_actuator_dashboard_active_device_instruction
        WindowActuatorDashboardViewModel.EmptyScreenType.ONLY_SUPPORT_WINDOW_ACTUATOR ->
            R.string.window_actuator_dashboard_window_actuator_config_instruction
    }
    // The top bar is optional here but always drawn on the success screen. Its overflow icon still
    // depends on showMore.
    if (showTopBar) {
        ControlModalTopBar(showMore, onMoreIconClicked)
    }
    PelneTroIcon(modifier = Modifier
        .align(Alignment.CenterHorizontally)
        .padding(top = emptyScreenTopPadding)
        .height(MainTheme.dimens.spacing64)
        .width(MainTheme.dimens.spacing64),
        icon = icon)
    PelneTroLabelSmallText(text = stringResource(id = text),
        modifier = Modifier
            .align(Alignment.CenterHorizontally)
            .padding(top = MainTheme.dimens.spacing32),
        color = MainTheme.colors.contentSecondary)
    // The weighted spacer takes up the leftover height, which pins the button to the bottom of the
    // column.
    Spacer(modifier = Modifier.weight(1f))
    // Without showMore the screen has no action button, only the icon and the instruction text.
    if (showMore) {
        PelneTroSecondaryButton(modifier = Modifier
            .align(Alignment.CenterHorizontally)
            .fillMaxWidth()
            .padding(start = MainTheme.dimens.spacing16, end = MainTheme.dimens.spacing16, bottom = emptyScreenButtonPadding),
            text = stringResource(buttonText),
            onClick = onAddDeviceClicked)
    }
}

@Composable
fun ColumnScope.OfflineScreen(showMore: Boolean) {
    PelneTroIcon(modifier = Modifier
        .align(Alignment.CenterHorizontally)
        .padding(top = offlineScreenTopPadding)
        .height(MainTheme.dimens.spacing64)
        .width(MainTheme.dimens.spacing64),
        icon = Icons.WIFI_SLASH)
    // showMore picks between two string pairs. The title and the message below must use the same
    // condition so they stay matched.
    PelneTroLabelLargeText(
        text = stringResource(
            if (showMore) {
                R.string.window_actuator_dashboard_device_unreachable_error
            } else {
                R.string.window_actuator_dashboard_unreachable_error_for_more
            }
        ),
        modifier = Modifier
            .align(Alignment.CenterHorizontally)
            .padding(top = MainTheme.dimens.spacing24)
    )
    PelneTroParagraphMediumText(
        text = stringResource(
            if (showMore) {
                R.string.window_actuator_dashboard_device_unreachable_error_message
            } else {
                R.string.window_actuator_dashboard_unreachable_error_message_for_more
            }
        ),
        modifier = Modifier
            .padding(
                start = MainTheme.dimens.spacing16,
                top = MainTheme.dimens.spacing16,
                end = MainTheme.dimens.spacing16
            ),
        textAlign = TextAlign.Center
    )
}

@Composable
fun NoAccessScreen(userType: String) {
    val dimens = MainTheme.dimens

    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        PelneTroIcon(
            modifier = Modifier
                .align(Alignment.CenterHorizontally)
                .height(dimens.spacing64)
                .width(dimens.spacing64),
            icon = Icons.EXCLAMATION_CIRCLE
        )

        // userType fills the placeholder in the no-access string as given, with no mapping or
        // localisation here.
        PelneTroLabelLargeText(
            text = stringResource(R.string.accesscontrol_access_control_dashboard_no_access, userType),
            modifier = Modifier.padding(
                top = dimens.spacing24,
                start = dimens.spacing64,
                end = dimens.spacing64
            ),
            textAlign = TextAlign.Center
        )
    }
}

@Composable
fun ErrorScreen() {
    ConstraintLayout(modifier = Modifier.fillMaxSize()) {
        val content = createRef()

        Column(
            modifier = Modifier.constrainAs(content) {
                // centerTo(parent) centres the column on both axes inside the full-size
                // ConstraintLayout.
                centerTo(parent)
            }
        ) {
            PelneTroIcon(
                modifier = Modifier
                    .align(Alignment.CenterHorizontally)
                    .height(MainTheme.dimens.spacing64)
                    .width(MainTheme.dimens.spacing64),
                icon = Icons.EXCLAMATION_CIRCLE
            )

            PelneTroLabelLargeText(
                text = stringResource(R.string.window_actuator_dashboard_general_error),
                modifier = Modifier.padding(
                    top = MainTheme.dimens.spacing24,
                    start = MainTheme.dimens.spacing64,
                    end = MainTheme.dimens.spacing64
                ),
                textAlign = TextAlign.Center
            )
        }
    }
}

@Composable
fun SuccessScreen(
    moreIconVisible: Boolean,
    dashboardListData: WindowActuatorDashBoardListData,
    onMoreIconClicked: () -> Unit,
    onDeviceClicked: (deviceType: AAEDeviceType, deviceId: Int) -> Unit
) {
    // The top bar and the grid are emitted with no wrapper, so how they stack depends on the
    // caller's layout.
    ControlModalTopBar(moreIconVisible, onMoreIconClicked)
    // Two fixed columns, filled in list order: groups, then actuators, then remotes. A list with
    // an odd count shares its last row with the next list's first item. With 3 groups and 2
    // actuators, row 2 holds group 3 and actuator 1.
    LazyVerticalGrid(
        columns = GridCells.Fixed(2),
        modifier = Modifier.fillMaxSize().padding(
            start = MainTheme.dimens.spacing16,
            end = MainTheme.dimens.spacing16,
            top = MainTheme.dimens.spacing20
        ),
        verticalArrangement = Arrangement.spacedBy(MainTheme.dimens.spacing16),
        horizontalArrangement = Arrangement.spacedBy(MainTheme.dimens.spacing16)
    ) {
        // Items are keyed by their device ids
        itemsIndexed(dashboardListData.groupList, key = { _, item -> item.groupId }) { _, item ->
            GroupItem(item, onDeviceClicked)
        }
        // Lazy grid keys must be unique across the whole grid, not per list. Group, actuator and
        // remote ids share one key space, so a group and an actuator with the same id make Compose
        // throw at runtime.
        itemsIndexed(dashboardListData.actuatorList, key = { _, item -> item.actuatorId }) { _, item ->
            ActuatorItem(item, onDeviceClicked)
        }
        itemsIndexed(dashboardListData.remoteList, key = { _, item -> item.remoteId }) { _, item ->
            RemoteItem(item, onDeviceClicked)
        }
    }
}

/**
 * These are fixed dp offsets from the top and do not scale with screen height, so short screens
 * can push the content down.
 */
private val offlineScreenTopPadding = 230.dp

private val largeTopPadding = 240.dp

private val emptyScreenTopPadding = 140.dp

private val emptyScreenButtonPadding = 120.dp

private val logger = LoggerFactory.getLogger(WindowActuatorFragment::class.java.simpleName)
