/*
 * Supplies the composable bodies of the window actuator dashboard's constraint layout. Each
 * invocation resets its ConstraintLayoutScope and recreates three references. It then lays out a
 * column whose page depends on the data status, a column of stacked snackbar hosts with an
 * optional banner, an optional window control modal, and two modal bottom sheets. All displayed
 * data comes from MutableState and SnackbarHostState objects passed in by the caller, so reading
 * them during composition subscribes the content to their changes. After rebuilding, each class
 * checks whether its constraints changed and only then signals a new layout pass:
 * ConstraintLayoutContent through hoisted counters and a channel, DashboardSideEffectLayoutContent
 * through a callback.
 */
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
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.runtime.Composer
import androidx.compose.ui.Alignment
import androidx.constraintlayout.compose.Dimension
import com.brabefen.luna.windowactuators.R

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
    /**
     * Must run inside the composition that owns constraintScope. It reads the data status plus the
     * states used by the current branch, so a write to any of them recomposes this block and
     * rebuilds every constraint.
     */
    @Composable
    override fun invoke() {
        // Writing the tracker makes its readers recompose in the same pass as the content.
        layoutPass.value = Unit
        // Marks the source as content only on the first pass; once it holds anything other than
        // Unknown it is left as is.
        if (compositionSource.value == CompositionSource.Unknown) {
            compositionSource.value = CompositionSource.Content
        }
        // Clearing the scope before createRefs drops the previous pass's references and links, so
        // they do not pile up across recompositions.
        constraintScope.reset()
        with(constraintScope) {
            // Destructured in order: page content, snackbar column, window control modal; the
            // third reference gets no constraint while the modal is hidden.
            val (contentRef, snackbarRef, windowControlRef) = createRefs()
            Column(
                modifier = Modifier.fillMaxSize().constrainAs(contentRef) {
                    top.linkTo(parent.top)
                    start.linkTo(parent.start)
                }
            ) {
                // Exactly one page is composed per pass, chosen from six status branches; a write
                // to dataStatusState swaps the page on the next recomposition.
                when (dataStatusState.value) {
                    WindowActuatorDashBoardDataStatus.OFFLINE ->
                        WindowActuatorOfflineView(offlineContentState.value)

                    WindowActuatorDashBoardDataStatus.ERROR -> WindowActuatorErrorView()

                    WindowActuatorDashBoardDataStatus.EMPTY -> {
                        val isEnabled = isEnabledState.value
                        // Computed from the same state that is passed just after it, so both
                        // arguments agree within one pass.
                        val onlySupportsWindowActuator = emptyScreenTypeState.value ==
                            WindowActuatorDashboardViewModel.EmptyScreenType.ONLY_SUPPORT_WINDOW_ACTUATOR
                        WindowActuatorEmptyView(
                            isEnabled,
                            emptyScreenTypeState.value,
                            onlySupportsWindowActuator,
                            ::showInfoSheet,
                            {
                                // The screen type is read again when the click fires rather than
                                // captured at composition. ONLY_SUPPORT_WINDOW_ACTUATOR opens the
                                // support sheet, and any other type hands off to the fragment to
                                // add an accessory.
                                if (emptyScreenTypeState.value ==
                                    WindowActuatorDashboardViewModel.EmptyScreenType.ONLY_SUPPORT_WINDOW_ACTUATOR
                                ) {
                                    // Showing a sheet suspends while it animates, so it is
                                    // launched in the passed scope instead of being run inside the
                                    // click handler.
                                    coroutineScope.launch { supportSheetState.show() }
                                } else {
                                    fragment.openAddAccessory()
                                }
                            }
                        )
                    }

                    WindowActuatorDashBoardDataStatus.LOADING -> WindowActuatorLoadingView()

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
                    // Anchored to the bottom and both sides of the parent, so the snackbars and
                    // banner sit along the bottom edge, drawn over the page.
                    bottom.linkTo(parent.bottom)
                    start.linkTo(parent.start)
                    end.linkTo(parent.end)
                }
            ) {
                // The four hosts overlap in one Box; each shows only what is sent to its own host
                // state, the first with no icon and the others with a warning or info icon.
                Box {
                    PelneTroSnackBarHost(hostState = snackbarHostState)
                    PelneTroSnackBarHost(hostState = warningSnackbarHostState, icon = Icons.EXCLAMATION_TRIANGLE)
                    PelneTroSnackBarHost(hostState = infoSnackbarHostState, icon = Icons.INFO_CIRCLE)
                    PelneTroSnackBarHost(hostState = updateSnackbarHostState, icon = Icons.INFO_CIRCLE)
                }
                // All three conditions must hold: SUCCESS or EMPTY status, showBannerState true
                // and the dashboard enabled. For example, an enabled dashboard in LOADING shows no
                // banner even when showBannerState is true.
                if ((dataStatusState.value == WindowActuatorDashBoardDataStatus.SUCCESS ||
                        dataStatusState.value == WindowActuatorDashBoardDataStatus.EMPTY) &&
                    showBannerState.value && isEnabledState.value
                ) {
                    // Closing is delegated to the fragment; the banner stays composed until
                    // showBannerState or one of the other conditions turns false.
                    PelneTroInformationBanner(
                        title = stringResource(2132083041),
                        message = stringResource(2132083042),
                        onClose = { fragment.hideInformationBanner() }
                    )
                }
            }
            // The modal and its constraint on windowControlRef exist only while
            // showWindowControlState is true; closeWindowControl sets it back to false.
            if (showWindowControlState.value) {
                // A state change is written to windowControlState first so the modal redraws with
                // it, then passed with the position to controlAllWindows. Stop goes straight to
                // the view model without touching local state.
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
            // Apart from its BackHandler, the page slot is empty, so this layout adds only the
            // sheet overlay. Back presses are intercepted only while the info sheet is visible;
            // otherwise they fall through to the normal back handling.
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
                        coroutineScope.launch { infoSheetState.hide() }
                    }
                }
            )
            // Same structure for the support sheet. It is declared after the info sheet, so it
            // draws above it when both are open.
            ModalBottomSheetLayout(
                sheetContent = {
                    WindowActuatorSupportSheet(
                        fragment = fragment,
                        onClose = { coroutineScope.launch { supportSheetState.hide() } }
                    )
                },
                sheetState = supportSheetState,
                content = {
                    BackHandler(enabled = supportSheetState.isVisible) {
                        coroutineScope.launch { supportSheetState.hide() }
                    }
                }
            )
        }
        // Runs after every successful composition of this block. hoistedState holds the last hash
        // seen, so an unchanged hash sends nothing. A changed hash bumps measuredState by one, for
        // example from 3 to 4. trySend then posts a signal without suspending; if the channel
        // cannot take it, the signal is dropped rather than awaited.
        SideEffect {
            // Request a new layout pass once the inline constraints were rebuilt
            val layoutHash = constraintScope.hashCode()
            if (hoistedState.value != layoutHash) {
                hoistedState.value = layoutHash
                measuredState.value = measuredState.value + 1
                channel.trySend(Unit)
            }
        }
    }

    /**
     * Requests are ignored while the dashboard is disabled; the enabled flag is read at click
     * time, not at composition.
     */
    private fun showInfoSheet() {
        if (isEnabledState.value) {
            coroutineScope.launch { infoSheetState.show() }
        }
    }

    /**
     * Hides the modal first so the next recomposition removes it, then lets the view model reset
     * its control data, then notifies the fragment.
     */
    private fun closeWindowControl() {
        showWindowControlState.value = false
        viewModel.resetWindowControl()
        fragment.onWindowControlClosed()
    }
}

/**
 * A second layout body for the same dashboard, invoked with a Composer and a change mask. Compared
 * with ConstraintLayoutContent, it reads states through WindowActuatorFragment getters and passes
 * callback objects instead of lambdas. It also stretches its columns to their constraints, centres
 * the modal and reports constraint changes through onLayoutChanged.
 */
class DashboardSideEffectLayoutContent(
    private val layoutTrigger: MutableState<Unit>,
    private val layoutScope: ConstraintLayoutScope,
    private val onLayoutChanged: () -> Unit,
    private val viewModel: WindowActuatorDashboardViewModel,
    private val fragment: WindowActuatorFragment,
    private val sheetState: ModalBottomSheetState,
    private val detailSheetState: ModalBottomSheetState,
    private val coroutineScope: CoroutineScope,
    private val dataStatusState: MutableState<WindowActuatorDashBoardDataStatus>,
    private val isOmniSupportedState: MutableState<Boolean>,
    private val isBottomSheetVisibleState: MutableState<Boolean>,
    private val emptyScreenTypeState: MutableState<WindowActuatorDashboardViewModel.EmptyScreenType>,
    private val dashboardListState: MutableState<WindowActuatorDashBoardListData?>,
    private val noAccessTimeState: MutableState<String?>,
    private val snackbarHostState: SnackbarHostState,
    private val warningSnackbarHostState: SnackbarHostState,
    private val infoSnackbarHostState: SnackbarHostState,
    private val secondaryInfoSnackbarHostState: SnackbarHostState,
    private val hasOtaUpdateState: MutableState<Boolean>,
    private val isActuatorDetailRequestedState: MutableState<Boolean>,
    private val operationPanelTitleState: MutableState<String?>,
    private val windowControlStateHolder: MutableState<WindowControlState>
) : @Composable (Composer, Int) -> Unit {

    @Composable
    override operator fun invoke(composer: Composer, changed: Int) {
        // Writing the trigger ties recomposition of its readers to this pass, as in
        // ConstraintLayoutContent.
        layoutTrigger.value = Unit
        // The helper hash is captured before reset and rebuild, so the end of invoke can compare
        // it with the value this pass produces.
        val pc = layoutScope.helpersHashCode
        with(layoutScope) {
            layoutScope.reset()
            val (dashboard, snackBar, windowControlModal) = createRefs()
            // Main dashboard column
            Column(modifier = Modifier
                .fillMaxSize()
                .constrainAs(dashboard) {
                    top.linkTo(parent.top)
                    start.linkTo(parent.start)
                    end.linkTo(parent.end)
                    bottom.linkTo(parent.bottom)
                    // Linked on all four sides with fillToConstraints in both directions, so the
                    // column takes exactly the parent's bounds.
                    width = Dimension.fillToConstraints
                    height = Dimension.fillToConstraints
                },
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Chooses among the same six statuses as ConstraintLayoutContent, but every state
                // is read through the fragment's static getters.
                when (WindowActuatorFragment.getDataStatus(dataStatusState)) {
                    WindowActuatorDashBoardDataStatus.OFFLINE -> OfflineScreen(
                        this,
                        isOmniSupported = WindowActuatorFragment.isOmniSupported(isOmniSupportedState)
                    )

                    WindowActuatorDashBoardDataStatus.ERROR -> ErrorScreen()
                    WindowActuatorDashBoardDataStatus.EMPTY -> {
                        // The screen type is read twice here: once as an argument and once for the
                        // ONLY_SUPPORT_WINDOW_ACTUATOR comparison. The two callback objects
                        // receive the coroutine scope and a sheet state, and the second also
                        // receives the fragment and the screen-type state.
                        EmptyScreen(
                            this,
                            isBottomSheetVisible = WindowActuatorFragment.isBottomSheetVisible(
                                isBottomSheetVisibleState
                            ),
                            WindowActuatorFragment.getEmptyScreenType2(emptyScreenTypeState),
                            WindowActuatorFragment.getEmptyScreenType2(emptyScreenTypeState) == WindowActuatorDashboardViewModel.EmptyScreenType.ONLY_SUPPORT_WINDOW_ACTUATOR,
                            ShowSheetForOwnerRef(
                                coroutineScope,
                                isBottomSheetVisibleState,
                                sheetState
                            ),
                            SheetClickAction(
                                coroutineScope,
                                fragment,
                                emptyScreenTypeState,
                                detailSheetState
                            )
                        )
                    }

                    WindowActuatorDashBoardDataStatus.LOADING -> LoadScreen()
                    // The list getter and the access checker both take dashboardListState, whose
                    // value may be null; the checker also receives the view model.
                    WindowActuatorDashBoardDataStatus.SUCCESS -> SuccessScreen(
                        isBottomSheetVisible = WindowActuatorFragment.isBottomSheetVisible(
                            isBottomSheetVisibleState
                        ),
                        WindowActuatorFragment.getDashboardList(dashboardListState),
                        ShowSheetForOwnerRefAlt(
                            coroutineScope,
                            isBottomSheetVisibleState,
                            sheetState
                        ),
                        DeviceAccessChecker(viewModel, dashboardListState)
                    )

                    WindowActuatorDashBoardDataStatus.NO_ACCESS -> NoAccessScreen(
                        WindowActuatorFragment.getNoAccessTime(noAccessTimeState)
                    )
                }
            }
            // Main Snackbar view
            Column(
                modifier = Modifier.constrainAs(snackBar) {
                    top.linkTo(parent.top)
                    bottom.linkTo(parent.bottom)
                    // Spans the parent from top to bottom at the parent's width, and with
                    // Arrangement.Top the hosts and banner stack from the top of that span.
                    height = Dimension.fillToConstraints
                    width = Dimension.matchParent
                },
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Box(Modifier, Alignment.TopStart) {
                    PelneTroSnackBarHost(hostState = snackbarHostState)
                    PelneTroSnackBarHost(
                        hostState = warningSnackbarHostState,
                        icon = Icons.EXCLAMATION_TRIANGLE
                    )
                    PelneTroSnackBarHost(
                        hostState = infoSnackbarHostState,
                        icon = Icons.INFO_CIRCLE
                    )
                    PelneTroSnackBarHost(
                        hostState = secondaryInfoSnackbarHostState,
                        icon = Icons.INFO_CIRCLE
                    )
                }
                // OTA update available banner
                if (((WindowActuatorFragment.getDataStatus(dataStatusState) == WindowActuatorDashBoardDataStatus.SUCCESS
                            || WindowActuatorFragment.getDataStatus(dataStatusState) == WindowActuatorDashBoardDataStatus.EMPTY))
                    && WindowActuatorFragment.hasOtaUpdate(hasOtaUpdateState)
                    && WindowActuatorFragment.isBottomSheetVisible(isBottomSheetVisibleState)
                ) {
                    // Shown only for SUCCESS or EMPTY status while both the OTA update flag and
                    // the bottom-sheet visibility flag are true; its call to action is built from
                    // the fragment.
                    PelneTroInformationBanner(
                        title = stringResource(id = R.string.ota_update_banner_title),
                        description = stringResource(id = R.string.ota_update_banner_description),
                        cta = OtaUpdateLauncher(fragment = fragment),
                    )
                }
            }
            // Control modal window dialog
            if (WindowActuatorFragment.isActuatorDetailRequested(isActuatorDetailRequestedState)) {
                // Placed through CenterToParentConstraint. The operation, close and settings
                // callbacks all hold the view model, and the first two also receive the state
                // holders passed to them.
                PelneTroWindowControlModal(
                    modifier = Modifier.constrainAs(windowControlModal, CenterToParentConstraint()),
                    title = WindowActuatorFragment.getOperationPanelTitle(
                        operationPanelTitleState
                    ),
                    windowControlState = WindowActuatorFragment.getWindowControlState(
                        windowControlStateHolder
                    ),
                    enableInfoText = WindowActuatorFragment.isBottomSheetVisible(
                        isBottomSheetVisibleState
                    ),
                    onOperationClick = WindowControlOperation(viewModel, windowControlStateHolder),
                    onCloseOperationDialogEventListener = CloseOperationDialogReference(
                        viewModel,
                        fragment,
                        isActuatorDetailRequestedState
                    ),
                    onGoSettingsClick = GoSettingsAction(viewModel)
                )
            }

            // Sheet content, sheet state and back-press content all use sheetState, so back
            // presses act on the same sheet the content belongs to.
            ModalBottomSheetLayout(
                sheetContent = AddGroupOrActuatorSheetContent(fragment, coroutineScope, sheetState),
                sheetState = sheetState,
                content = BackHandlerContent(sheetState, coroutineScope)
            )

            // Works like the first sheet, but on detailSheetState with its own back-handler
            // content.
            ModalBottomSheetLayout(
                sheetContent = BottomSheetContent(coroutineScope, detailSheetState, fragment),
                sheetState = detailSheetState,
                content = DetailSheetBackHandlerContent(detailSheetState, coroutineScope)
            )
        }
        // The SideEffect is composed only when the helper hash differs from the one read before
        // the rebuild. So onLayoutChanged runs only after a composition that changed the
        // constraints.
        if (layoutScope.helpersHashCode != pc) {
            SideEffect(onLayoutChanged)
        }
    }
}
