package com.brabefen.luna.windowactuators.dashboard.view

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.ModalBottomSheetLayout
import androidx.compose.material.ModalBottomSheetState
import androidx.compose.material.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.constraintlayout.compose.ConstraintLayoutScope
import androidx.constraintlayout.compose.Dimension
import com.brabefen.luna.windowactuators.R
import com.brabefen.luna.windowactuators.dashboard.viewmodel.WindowActuatorDashboardViewModel
import com.brabefen.luna.windowactuators.model.dashboard.WindowActuatorDashBoardDataStatus
import com.brabefen.luna.windowactuators.model.dashboard.WindowActuatorDashBoardListData
import com.pelnetro.design.composables.banner.PelneTroInformationBanner
import com.pelnetro.design.composables.card.PelneTroWindowControlModal
import com.pelnetro.design.composables.card.WindowControlState
import com.pelnetro.design.theme.Icons
import kotlinx.coroutines.CoroutineScope
import unnamed.PelneTroSnackBarHost

class ConstraintLayoutContent(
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
    override operator fun invoke(p1: Composer, p2: Int) {
        // Written on every composition so that anything observing this state learns that the
        // content was recomposed. It must run before the constraints below are rebuilt.
        layoutTrigger.value = Unit
        val pc = layoutScope.helpersHashCode
        with(layoutScope) {
            // Clears refs and helpers from the previous pass. Without it, createRefs would keep
            // adding new references on each recomposition.
            layoutScope.reset()
            // Three references, bound in this order: the dashboard column, the snackbar column and
            // the control modal.
            val (dashboard, snackBar, windowControlModal) = createRefs()
            // Main dashboard column
            Column(modifier = Modifier
                .fillMaxSize()
                .constrainAs(dashboard) {
                    // Linking all four sides and using fillToConstraints makes the column span
                    // exactly the parent's bounds.
                    top.linkTo(parent.top)
                    start.linkTo(parent.start)
                    end.linkTo(parent.end)
                    bottom.linkTo(parent.bottom)
                    width = Dimension.fillToConstraints
                    height = Dimension.fillToConstraints
                },
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Exactly one screen is composed for each data status.
                when (WindowActuatorFragment.getDataStatus(dataStatusState)) {
                    WindowActuatorDashBoardDataStatus.OFFLINE -> OfflineScreen(
                        this,
                        isOmniSupported = WindowActuatorFragment.isOmniSupported(isOmniSupportedState)
                    )

                    WindowActuatorDashBoardDataStatus.ERROR -> ErrorScreen()
                    WindowActuatorDashBoardDataStatus.EMPTY -> {
                        // The fourth argument is true only when the empty screen type is
                        // ONLY_SUPPORT_WINDOW_ACTUATOR.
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
                    // Constrained only vertically, with a matchParent width. Declared after the
                    // dashboard, so it is drawn on top of it.
                    top.linkTo(parent.top)
                    bottom.linkTo(parent.bottom)
                    height = Dimension.fillToConstraints
                    width = Dimension.matchParent
                },
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // All four hosts share one Box at TopStart, so their snackbars appear at the same
                // spot and overlap.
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
                    // Shown only when the status is SUCCESS or EMPTY, an OTA update is flagged,
                    // and isBottomSheetVisible holds.
                    PelneTroInformationBanner(
                        title = stringResource(id = R.string.ota_update_banner_title),
                        description = stringResource(id = R.string.ota_update_banner_description),
                        cta = OtaUpdateLauncher(fragment = fragment),
                    )
                }
            }
            // Control modal window dialog
            if (WindowActuatorFragment.isActuatorDetailRequested(isActuatorDetailRequestedState)) {
                // Composed only while an actuator detail is requested. When the flag clears, the
                // modal leaves the composition.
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

            // Sheet for sheetState, which both the EMPTY and SUCCESS screens open through their
            // show-sheet callbacks.
            ModalBottomSheetLayout(
                sheetContent = BottomSheetContent2(fragment, coroutineScope, sheetState),
                sheetState = sheetState,
                content = BackHandlerContent(sheetState, coroutineScope)
            )

            // Second sheet, driven by detailSheetState, which SheetClickAction receives on the
            // EMPTY screen.
            ModalBottomSheetLayout(
                sheetContent = BottomSheetContent(coroutineScope, detailSheetState, fragment),
                sheetState = detailSheetState,
                content = BackHandlerContent2(sheetState, coroutineScope)
            )
        }
        // If the helpers changed during this pass, onLayoutChanged runs as a SideEffect, so it
        // fires only after the composition is applied.
        if (layoutScope.helpersHashCode != pc) {
            SideEffect(onLayoutChanged)
        }
    }
}
