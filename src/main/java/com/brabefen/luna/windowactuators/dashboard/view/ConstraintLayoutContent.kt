package com.brabefen.luna.windowactuators.dashboard.view

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.ModalBottomSheetLayout
import androidx.compose.material.ModalBottomSheetState
import androidx.compose.material.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.node.Ref
import androidx.compose.ui.res.stringResource
import androidx.constraintlayout.compose.CompositionSource
import androidx.constraintlayout.compose.ConstraintLayoutScope
import com.brabefen.luna.windowactuators.dashboard.viewmodel.WindowActuatorDashboardViewModel
import com.brabefen.luna.windowactuators.model.dashboard.WindowActuatorDashBoardDataStatus
import com.brabefen.luna.windowactuators.model.dashboard.WindowActuatorDashBoardListData
import com.pelnetro.design.composables.banner.PelneTroInformationBanner
import com.pelnetro.design.composables.card.PelneTroWindowControlModal
import com.pelnetro.design.composables.card.WindowControlState
import com.pelnetro.design.theme.Icons
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import unnamed.PelneTroSnackBarHost

/**
 * Content of the window actuator dashboard's constraint layout: the status dependent
 * page, the snackbar hosts with the information banner, the window control modal
 * and the two bottom sheets.
 */
@OptIn(ExperimentalMaterialApi::class)
class ConstraintLayoutContent(
    val layoutPass: MutableState<Unit>,
    val compositionSource: Ref<CompositionSource>,
    val constraintScope: ConstraintLayoutScope,
    val channel: Channel<Unit>,
    val hoistedState: MutableState<Int>,
    val measuredState: MutableState<Int>,
    val viewModel: WindowActuatorDashboardViewModel,
    val fragment: WindowActuatorFragment,
    val infoSheetState: ModalBottomSheetState,
    val supportSheetState: ModalBottomSheetState,
    val coroutineScope: CoroutineScope,
    val dataStatusState: MutableState<WindowActuatorDashBoardDataStatus>,
    val offlineContentState: MutableState<Boolean>,
    val isEnabledState: MutableState<Boolean>,
    val emptyScreenTypeState: MutableState<WindowActuatorDashboardViewModel.EmptyScreenType>,
    val listDataState: MutableState<WindowActuatorDashBoardListData>,
    val noAccessContentState: MutableState<Boolean>,
    val snackbarHostState: SnackbarHostState,
    val warningSnackbarHostState: SnackbarHostState,
    val infoSnackbarHostState: SnackbarHostState,
    val updateSnackbarHostState: SnackbarHostState,
    val showBannerState: MutableState<Boolean>,
    val showWindowControlState: MutableState<Boolean>,
    val windowControlTitleState: MutableState<String>,
    val windowControlState: MutableState<WindowControlState>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Writing the tracker makes its readers recompose in the same pass as the content.
        layoutPass.value = Unit
        // Only an unset source is replaced, so a source recorded earlier is kept.
        if (compositionSource.value == CompositionSource.Unknown) {
            compositionSource.value = CompositionSource.Content
        }
        // Clear the scope so createRefs and constrainAs rebuild the constraint set from scratch in
        // each composition.
        constraintScope.reset()
        with(constraintScope) {
            val (contentRef, snackbarRef, windowControlRef) = createRefs()
            Column(
                modifier = Modifier.fillMaxSize().constrainAs(contentRef) {
                    top.linkTo(parent.top)
                    start.linkTo(parent.start)
                }
            ) {
                when (dataStatusState.value) {
                    WindowActuatorDashBoardDataStatus.OFFLINE ->
                        WindowActuatorOfflineView(offlineContentState.value)

                    WindowActuatorDashBoardDataStatus.ERROR -> WindowActuatorErrorView()

                    WindowActuatorDashBoardDataStatus.EMPTY -> {
                        val isEnabled = isEnabledState.value
                        val onlySupportsWindowActuator = emptyScreenTypeState.value ==
                            WindowActuatorDashboardViewModel.EmptyScreenType.ONLY_SUPPORT_WINDOW_ACTUATOR
                        WindowActuatorEmptyView(
                            isEnabled,
                            emptyScreenTypeState.value,
                            onlySupportsWindowActuator,
                            ::showInfoSheet,
                            {
                                // The type is read again when clicked, not taken from the value
                                // captured during composition.
                                if (emptyScreenTypeState.value ==
                                    WindowActuatorDashboardViewModel.EmptyScreenType.ONLY_SUPPORT_WINDOW_ACTUATOR
                                ) {
                                    // show() suspends, so it runs in the coroutine scope instead
                                    // of the click handler.
                                    coroutineScope.launch { supportSheetState.show() }
                                } else {
                                    fragment.openAddAccessory()
                                }
                            }
                        )
                    }

                    WindowActuatorDashBoardDataStatus.LOADING -> WindowActuatorLoadingView()

                    // The update reads listDataState at call time, so it gets the list current at
                    // the moment of the change.
                    WindowActuatorDashBoardDataStatus.SUCCESS ->
                        WindowActuatorListView(
                            isEnabledState.value,
                            listDataState.value,
                            ::showInfoSheet,
                            { deviceId: String, state: WindowControlState ->
                                viewModel.updateWindowState(listDataState.value, deviceId, state)
                            }
                        )

                    WindowActuatorDashBoardDataStatus.NO_ACCESS ->
                        WindowActuatorNoAccessView(noAccessContentState.value)
                }
            }
            Column(
                modifier = Modifier.constrainAs(snackbarRef) {
                    bottom.linkTo(parent.bottom)
                    start.linkTo(parent.start)
                    end.linkTo(parent.end)
                }
            ) {
                // The four hosts share one Box and overlap; each shows only its own host's
                // snackbars, with its own icon.
                Box {
                    PelneTroSnackBarHost(hostState = snackbarHostState)
                    PelneTroSnackBarHost(hostState = warningSnackbarHostState, icon = Icons.EXCLAMATION_TRIANGLE)
                    PelneTroSnackBarHost(hostState = infoSnackbarHostState, icon = Icons.INFO_CIRCLE)
                    PelneTroSnackBarHost(hostState = updateSnackbarHostState, icon = Icons.INFO_CIRCLE)
                }
                // The banner appears only on the list or empty screens, and only when it is not
                // dismissed and the feature is enabled.
                if ((dataStatusState.value == WindowActuatorDashBoardDataStatus.SUCCESS ||
                        dataStatusState.value == WindowActuatorDashBoardDataStatus.EMPTY) &&
                    showBannerState.value && isEnabledState.value
                ) {
                    PelneTroInformationBanner(
                        title = stringResource(2132083041),
                        message = stringResource(2132083042),
                        onClose = { fragment.hideInformationBanner() }
                    )
                }
            }
            // The modal is in the layout only while the flag is set; closing it clears the flag.
            if (showWindowControlState.value) {
                // The local state is written before the view model call, so the modal shows the
                // chosen state right away.
                PelneTroWindowControlModal(
                    modifier = Modifier.constrainAs(windowControlRef) {
                        bottom.linkTo(parent.bottom)
                    },
                    title = windowControlTitleState.value,
                    state = windowControlState.value,
                    enabled = isEnabledState.value,
                    onStateChange = { state: WindowControlState, position: Int ->
                        windowControlState.value = state
                        viewModel.controlAllWindows(state, position)
                    },
                    onClose = ::closeWindowControl,
                    onStop = { viewModel.stopAllWindows() }
                )
            }
            // The sheets come after the other children, so they draw on top of them.
            ModalBottomSheetLayout(
                sheetContent = {
                    WindowActuatorInfoSheet(
                        fragment = fragment,
                        onClose = { coroutineScope.launch { infoSheetState.hide() } }
                    )
                },
                sheetState = infoSheetState,
                content = {
                    BackHandler(enabled = infoSheetState.isVisible) {
                        // Back is intercepted only while the sheet is visible; otherwise it passes
                        // through to the default handling.
                        coroutineScope.launch { infoSheetState.hide() }
                    }
                }
            )
            ModalBottomSheetLayout(
                sheetContent = {
                    WindowActuatorSupportSheet(
                        fragment = fragment,
                        onClose = { coroutineScope.launch { supportSheetState.hide() } }
                    )
                },
                sheetState = supportSheetState,
                content = {
                    BackHandler(enabled = infoSheetState.isVisible) {
                        coroutineScope.launch { infoSheetState.hide() }
                    }
                }
            )
        }
        // Runs after every successful composition, once the constraints above have been declared.
        SideEffect {
            // Request a new layout pass once the inline constraints were rebuilt
            val layoutHash = constraintScope.hashCode()
            // Only a changed scope hash bumps the measured counter and signals the channel, so an
            // unchanged layout causes no extra pass.
            if (hoistedState.value != layoutHash) {
                hoistedState.value = layoutHash
                measuredState.value = measuredState.value + 1
                // trySend never suspends, so it can be called from the non-suspending SideEffect.
                channel.trySend(Unit)
            }
        }
    }

    /**
     * Requests are ignored while the feature is disabled.
     */
    private fun showInfoSheet() {
        if (isEnabledState.value) {
            coroutineScope.launch { infoSheetState.show() }
        }
    }

    /**
     * The modal is hidden first, then the view model's control state is reset, and only then is
     * the fragment told.
     */
    private fun closeWindowControl() {
        showWindowControlState.value = false
        viewModel.resetWindowControl()
        fragment.onWindowControlClosed()
    }
}
