/*
 * Renders a device screen whose top-bar plus action either fires the add-new-devices action
 * directly or opens a modal sheet listing the actions from the UI state. AllDevicesScreen collects
 * the view model's state and hands a snapshot to AllDevicesContent. AllDevicesContent holds the
 * sheet state, a coroutine scope and a Boolean flag that decides whether the ModalBottomSheet is
 * composed at all. Private extension helpers keep that flag and the SheetState in step. Opening
 * only sets the flag; closing runs the hide animation first and clears the flag once hiding ends.
 * A chosen item is reported to the caller only after that hide finishes.
 */
package com.brabefen.luna.main.house.devices

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SheetState
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.brabefen.luna.R
import com.brabefen.luna.alarms.deviceSettings.BackHandler
import com.pelnetro.design.composables.PelneTroTopBar
import com.pelnetro.design.composables.selectionPopup.PelneTroSelectionBottomSheet
import com.pelnetro.design.composables.selectionPopup.PelneTroSelectionBottomSheetItem
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun AllDevicesScreen(
    viewModel: AllDevicesViewModel,
    onNavigateBack: () -> Unit,
    onBottomSheetItemClicked: (AllDevicesBottomActionType) -> Unit,
) {
    // Collection follows the lifecycle, so updates stop while the screen is below the started
    // state.
    val uiState = viewModel.uiState.collectAsStateWithLifecycle()
    MainTheme {
        AllDevicesContent(
            uiState = uiState.value,
            onNavigateBack = onNavigateBack,
            onBottomSheetItemClicked = onBottomSheetItemClicked,
        )
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AllDevicesContent(
    uiState: AllDevicesUiState,
    onNavigateBack: () -> Unit,
    onBottomSheetItemClicked: (AllDevicesBottomActionType) -> Unit,
) {
    val sheetState = rememberModalBottomSheetState()
    val coroutineScope = rememberCoroutineScope()
    // This flag, not sheetState, controls whether the sheet is in composition;
    // SheetState.isVisible only reflects its animated position.
    val showBottomSheet = remember { mutableStateOf(false) }

    // onNavigateBack runs on every back press, including one that also starts hiding a visible
    // sheet.
    BackHandler {
        if (sheetState.isVisible) {
            coroutineScope.launch { showBottomSheet.toggleSheet(sheetState, coroutineScope) }
        }
        onNavigateBack()
    }

    Scaffold(
        modifier = Modifier.safeDrawingPadding(),
        topBar = {
            PelneTroTopBar(
                title = stringResource(R.string.accessory_management_add_new),
                startNavigationIconId = Icons.ARROW_LEFT.resId,
                endActionIconId = Icons.PLUS.resId,
                onStartNavigationClicked = onNavigateBack,
                onEndActionClicked = {
                    if (uiState.actionSheetItems.isEmpty()) {
                        // With no actions to choose from, the sheet is skipped and the
                        // add-new-devices action is sent straight to the caller.
                        onBottomSheetItemClicked(AllDevicesBottomActionType.ADD_NEW_DEVICES)
                    } else showBottomSheet.toggleSheet(sheetState, coroutineScope)
                },
            )
        },
        containerColor = MainTheme.colors.backgroundPrimary,
    ) { contentPadding ->
        Box(
            modifier = Modifier
                .padding(contentPadding)
                .fillMaxSize(),
            contentAlignment = Alignment.TopStart,
        ) {
            // Setting the flag to true brings the ModalBottomSheet into composition, and setting
            // it to false removes it.
            if (showBottomSheet.isSheetOpen()) {
                ModalBottomSheet(
                    onDismissRequest = { showBottomSheet.setSheetOpen(false) },
                    sheetState = sheetState,
                    dragHandle = null,
                    containerColor = MainTheme.colors.backgroundPrimary,
                    contentWindowInsets = {
                        BottomSheetDefaults.windowInsets.only(
                            WindowInsetsSides.Bottom,
                        )
                    },
                ) {
                    BottomSheetContent(
                        actionType = uiState.actionSheetItems,
                        onItemClicked = {
                            showBottomSheet.hideSheetAndSelect(
                                sheetState = sheetState,
                                coroutineScope = coroutineScope,
                                onItemClicked = onBottomSheetItemClicked,
                                actionType = it,
                            )
                        },
                    )
                }
            }
        }
    }
}

@Composable
private fun BottomSheetContent(
    actionType: List<AllDevicesBottomActionType>,
    onItemClicked: (actionType: AllDevicesBottomActionType) -> Unit,
) {
    PelneTroSelectionBottomSheet {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Items appear in list order, one per action type, with the type's string resource as
            // the title.
            actionType.forEach { type ->
                PelneTroSelectionBottomSheetItem(
                    title = stringResource(id = type.contentResId),
                    iconResId = type.icon,
                    onClicked = { onItemClicked(type) },
                )
            }
        }
    }
}

// Opens the sheet when hidden; otherwise hides it and runs onDismiss once hiding completes.
@OptIn(ExperimentalMaterial3Api::class)
private fun MutableState<Boolean>.toggleSheet(
    sheetState: SheetState,
    coroutineScope: CoroutineScope,
    onDismiss: (() -> Unit)? = null,
) {
    if (sheetState.isVisible) {
        // invokeOnCompletion runs when the hide coroutine ends, whether it finished or was
        // cancelled.
        coroutineScope.launch { sheetState.hide() }.invokeOnCompletion {
            // If the hide was interrupted and the sheet is still visible, the flag stays true so
            // the visible sheet is not removed mid-gesture.
            if (!sheetState.isVisible) {
                setSheetOpen(false)
            }
            // onDismiss runs after the hide attempt whether or not the sheet actually closed.
            onDismiss?.let { it() }
        }
    } else {
        // Only the flag changes here; the sheet's own show animation runs once it enters
        // composition.
        setSheetOpen(true)
    }
}

@OptIn(ExperimentalMaterial3Api::class)
private fun MutableState<Boolean>.hideSheetAndSelect(
    sheetState: SheetState,
    coroutineScope: CoroutineScope,
    onItemClicked: (AllDevicesBottomActionType) -> Unit,
    actionType: AllDevicesBottomActionType,
) {
    // Passing the selection as onDismiss delays the caller's action until the sheet has hidden. If
    // the sheet is not visible at that moment, toggleSheet takes its open branch and the selection
    // is not reported.
    toggleSheet(sheetState, coroutineScope) { onItemClicked(actionType) }
}

private fun MutableState<Boolean>.isSheetOpen(): Boolean = value

private fun MutableState<Boolean>.setSheetOpen(isOpen: Boolean) {
    // Writing the state value recomposes readers such as the isSheetOpen check that guards the
    // sheet.
    value = isOpen
}
