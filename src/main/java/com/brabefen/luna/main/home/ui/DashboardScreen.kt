/*
 * Renders the home dashboard from DashboardViewModel's uiState and passes house and navigation
 * events up through the screen's callbacks. DashboardScreen reads uiState, reports the empty-house
 * flag and the first house id upward, and chooses between the empty screen and the content screen.
 * A pull-to-refresh gesture sets the view model's swipeRefresh flag and starts syncDatabase, and
 * that flag comes back through uiState to drive the spinner. The content screen stacks a header
 * (house picker dropdown, bell and plus icons) above an "All devices" row. The header keeps the
 * selected house id and the menu-open flag in state objects that it shares with
 * DropdownMenuContent.
 */
package com.brabefen.luna.main.home.ui

import android.annotation.SuppressLint
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Badge
import androidx.compose.material.BadgedBox
import androidx.compose.material.Scaffold
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.ripple
import androidx.compose.material3.pulltorefresh.PullToRefreshDefaults
import androidx.compose.material3.pulltorefresh.PullToRefreshState
import androidx.compose.material3.pulltorefresh.pullToRefresh
import androidx.compose.material3.pulltorefresh.rememberPullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.brabefen.luna.R
import com.brabefen.luna.main.home.vm.DashboardViewModel
import com.pelnetro.design.composables.PelneTroHeaderMediumText
import com.pelnetro.design.composables.PelneTroIcon
import com.pelnetro.design.composables.PelneTroLabelLargeText
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme

/**
 * The outer Scaffold's content ignores its padding, because DashboardContentScreen applies
 * system-bar insets and its own Scaffold padding.
 */
@SuppressLint("UnusedMaterialScaffoldPaddingParameter")
@Composable
internal fun DashboardScreen(
    viewModel: DashboardViewModel,
    onEmptyHouse: (Boolean) -> Unit,
    onUpdateSelectedHouse: (String) -> Unit,
    onAllDevices: () -> Unit,
    onAddDevice: () -> Unit,
) {
    // One state object drives both the gesture modifier below and the indicator inside
    // DashboardContentScreen, so the drag distance and the spinner stay in step.
    val pullRefreshState = rememberPullToRefreshState()
    // Local mirror of uiState.swipeRefresh, so the spinner keeps showing until the view model sets
    // that flag back to false.
    val isRefreshing = remember { mutableStateOf(false) }
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()

    // Keyed on the value, so this runs on first composition and again on each change, not on every
    // recomposition.
    LaunchedEffect(uiState.swipeRefresh) {
        isRefreshing.value = uiState.swipeRefresh
    }

    // Reports the initial value once, then again only when emptyHouse actually changes.
    LaunchedEffect(uiState.emptyHouse) {
        onEmptyHouse(uiState.emptyHouse)
    }

    // Reports whichever key the map's iteration yields first whenever the map changes. An empty
    // map reports nothing.
    LaunchedEffect(uiState.houseIdNameMap) {
        if (uiState.houseIdNameMap.isNotEmpty()) {
            onUpdateSelectedHouse(uiState.houseIdNameMap.keys.first())
        }
    }

    Scaffold(
        modifier = Modifier
            .fillMaxSize()
            .pullToRefresh(
                isRefreshing = isRefreshing.value,
                state = pullRefreshState,
                onRefresh = {
                    viewModel.updateSwipeRefresh(true)
                    viewModel.syncDatabase()
                },
            ),
    ) {
        if (uiState.emptyHouse) {
            EmptyDashboardScreen(pullRefreshState, isRefreshing.value, {})
        } else {
            // The selected id passed down is always the map's first key. The header resets its own
            // selection only when that key changes, and any house picked in the header is
            // forwarded unchanged to onUpdateSelectedHouse.
            DashboardContentScreen(pullRefreshState, isRefreshing.value, uiState.houseIdNameMap, uiState.houseIdNameMap.keys.first(), { houseId ->
                onUpdateSelectedHouse(houseId)
            }, onAction = onAddDevice, onDismiss = onAllDevices)
        }
    }
}

/**
 * Callbacks not given default to no-ops: DashboardScreen supplies onHouseSelected, onAction (the
 * header's "+") and onDismiss (the "All devices" row).
 */
@Composable
private fun DashboardContentScreen(
    pullToRefreshState: PullToRefreshState,
    refreshing: Boolean,
    houseIdNameMap: Map<String, String>,
    selectedHouseId: String,
    onHouseSelected: (String) -> Unit = {},
    onRefresh: () -> Unit = {},
    onEmptyHouse: () -> Unit = {},
    onAction: () -> Unit = {},
    onDismiss: () -> Unit = {}
) {
    // Applies the system-bar insets first, then the Scaffold's innerPadding on the Box, so the
    // content clears both.
    Scaffold(Modifier.windowInsetsPadding(WindowInsets.systemBars)) { innerPadding ->
        LazyColumn(modifier = Modifier.fillMaxSize()) {}

        // Declared after the LazyColumn, so it draws above it. Padding comes before background, so
        // the padded margin is not painted.
        Box(
            contentAlignment = Alignment.TopStart,
            modifier = Modifier
                .padding(innerPadding)
                .background(MainTheme.colors.backgroundPrimary)
                .fillMaxSize(),
        ) {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Arguments are positional, so onRefresh fills the header's onAllDevices slot and
                // onEmptyHouse fills onBadgeClick. When called from DashboardScreen, both keep
                // their no-op defaults.
                DashboardHeader(
                    houseIdNameMap,
                    selectedHouseId,
                    onHouseSelected,
                    onRefresh,
                    onEmptyHouse,
                    onAction,
                )
                DashboardAllDevice(onDismiss)
            }
            // Placed last in the Box, so the spinner draws over the header at top centre.
            PullToRefreshDefaults.Indicator(
                state = pullToRefreshState,
                isRefreshing = refreshing,
                modifier = Modifier.align(Alignment.TopCenter),
            )
        }
    }
}

@Composable
private fun DashboardHeader(
    houseIdNameMap: Map<String, String>,
    selectedHouseId: String,
    onHouseSelected: (String) -> Unit,
    onAllDevices: () -> Unit,
    onBadgeClick: () -> Unit,
    onAddClick: () -> Unit

) {
    // Kept as a State object, not only as a delegated var, so DropdownMenuContent receives the
    // same instance that the chevron and the dropdown read.
    val menuExpandedState = remember { mutableStateOf(false) }
    var menuExpanded by menuExpandedState
    var flagged by remember { mutableStateOf(false) }
    // Holds a house id, not a display name. The name is looked up from houseIdNameMap when the
    // title is drawn.
    val headerTextState = remember { mutableStateOf("") }
    var headerText by headerTextState
    var headerSize by remember { mutableStateOf(IntSize.Zero) }
    val density = LocalDensity.current
    var headerWidth by remember { mutableStateOf(IntSize.Zero) }
    var onOutsideTextField = MainTheme.dimens.spacing8

    // Overwrites any house picked from the menu whenever the parent passes a different
    // selectedHouseId.
    LaunchedEffect(selectedHouseId) {
        headerText = selectedHouseId
    }



    // The padding is applied before this layout measures, so maxWidth is the width inside the
    // 16-sided horizontal padding.
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = MainTheme.dimens.spacing16),
                contentAlignment = Alignment.TopEnd
        ) {
        Column(
            horizontalAlignment = Alignment.End,
        ) {
            // SpaceBetween pins the panic icon to the start and the bell/plus group to the end of
            // the row.
            Row(

                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(
                        top = MainTheme.dimens.spacing20,
                        bottom = MainTheme.dimens.spacing8,
                    ),
            ) {
                PelneTroIcon(
                    icon = Icons.PANIC_BUTTON,
                    modifier = Modifier
                        .padding(end = MainTheme.dimens.spacing12)
                        .size(MainTheme.dimens.spacing24),
                    color = MainTheme.colors.contentNegative,
                )
                Row(
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.spacedBy(
                        MainTheme.dimens.spacing32,
                        alignment = Alignment.End,
                    ),
                ) {
                    // The click calls onBadgeClick with an unbounded ripple centred on the 24-size
                    // icon.
                    BadgedBox(
                        modifier = Modifier
                            .size(MainTheme.dimens.spacing24)
                            .clickable(
                                interactionSource = remember { MutableInteractionSource() },
                                indication = ripple(bounded = false),
                                enabled = true,
                            ) { onBadgeClick() },
                        badge = {
                            if (flagged) {
                                Badge()
                            }
                        }
                    ) {
                        PelneTroIcon(
                            icon = Icons.BELL,
                            modifier = Modifier.size(MainTheme.dimens.spacing24),
                            color = MainTheme.colors.contentPrimary,
                        )
                    }
                    // The plus icon calls onAddClick, which DashboardScreen wires to onAddDevice.
                    PelneTroIcon(
                        icon = Icons.PLUS,
                        modifier = Modifier
                            .size(MainTheme.dimens.spacing24)
                            .clickable(
                                interactionSource = remember { MutableInteractionSource() },
                                indication = ripple(bounded = false),
                                enabled = true,
                            ) { onAddClick() },
                    )
                }
            }


            // The title and the chevron both toggle the same menuExpanded flag, so tapping either
            // opens or closes the menu.
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier
                    .fillMaxWidth()
                    .onGloballyPositioned { coordinates ->
                        headerSize = coordinates.size
                    },) {
                // Falls back to empty text when headerText is not a key in the map. The width cap
                // at DropdownMenuWidth, plus one line with ellipsis, keeps long names from pushing
                // the chevron off screen.
                PelneTroHeaderMediumText(
                    text = houseIdNameMap[headerText] ?: "",
                    modifier = Modifier
                        .padding(end = MainTheme.dimens.spacing16)
                        .widthIn(max = DropdownMenuWidth)
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null,
                        ) {
                            // The title tap has no indication, so it gives no ripple. Only the
                            // chevron shows one.
                            menuExpanded = !menuExpanded
                        },
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                PelneTroIcon(
                    icon = if (menuExpanded)  Icons.CHEVRON_UP else Icons.CHEVRON_DOWN,
                    modifier = Modifier
                        .size(MainTheme.dimens.spacing24)
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = ripple(bounded = false),
                            enabled = true,
                        ) {
                            menuExpanded = !menuExpanded
                        },
                    color = MainTheme.colors.contentPrimary
                )
            }
            // The x offset is maxWidth − DropdownMenuWidth + onOutsideTextField. For example, with
            // maxWidth 360.dp it is 130.dp plus that spacing, which places a
            // DropdownMenuWidth-wide menu near the right edge. Dismissing by an outside tap or
            // back only closes the menu and leaves the selection unchanged.
            DropdownMenu(
                expanded = menuExpanded,
                onDismissRequest = {
                    menuExpanded = false
                },
                modifier = Modifier
                    .background(MainTheme.colors.backgroundPrimary),
                offset = DpOffset(
                     this@BoxWithConstraints.maxWidth - DropdownMenuWidth + onOutsideTextField,
                     0.dp,
                ),
                shape = RoundedCornerShape(MainTheme.dimens.spacing16)

                ) {
                    // A new DropdownMenuContent is built on every recomposition from the header's
                    // callbacks and the two shared state objects. Its drawMenu then runs with that
                    // object as receiver inside the menu's content.
                    with(
                        DropdownMenuContent(
                            onAction = onAllDevices,
                            houses = houseIdNameMap,
                            onSelect = onHouseSelected,
                            selectedHouse = headerTextState,
                            menuExpanded = menuExpandedState,
                        )
                    ) { drawMenu() }

            }

        }
    }



}


/**
 * A row with the "All devices" label, where only the trailing arrow is clickable and calls
 * onClick.
 */
@Composable
private fun DashboardAllDevice(
    onClick: () -> Unit
) {
    Row(
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .fillMaxWidth()
            .padding(
                start = MainTheme.dimens.spacing16,
                end = MainTheme.dimens.spacing24,
            ),
    ) {
        PelneTroLabelLargeText(
            text = stringResource(R.string.all_devices),
            modifier = Modifier
                .padding(vertical = MainTheme.dimens.spacing24),
        )

        // clickable comes before padding, so the vertical spacing4 padding is part of the touch
        // and ripple area.
        Box(
            contentAlignment = Alignment.TopStart,
            modifier = Modifier
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = ripple(bounded = false),
                    enabled = true,
                ) { onClick() }
                .padding(
                    vertical = MainTheme.dimens.spacing4,
                )

        ) {
            PelneTroIcon(
                icon = Icons.ARROW_RIGHT,
                modifier = Modifier.size(MainTheme.dimens.spacing24),
                color = MainTheme.colors.contentPrimary,
            )
        }
    }
}

/**
 * Used both as the title's maximum width and in the dropdown's x-offset arithmetic.
 */
val DropdownMenuWidth = 230.dp
val DropdownMaxHeight = 400.dp
