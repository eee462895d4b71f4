/*
 * Lays out the dashboard screen as a full-size surface holding a scaffold, whose content is a
 * constraint layout on the theme's disabled background colour. Inside it, an empty box is pinned
 * to the bottom-end corner, and a linear progress indicator sits below the appBar reference. The
 * view model, fragment, sheet states, coroutine scope, mutable states and snackbar hosts all
 * arrive as private constructor fields.
 */
package com.brabefen.luna.windowactuators.dashboard.view

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.LinearProgressIndicator
import androidx.compose.material.ModalBottomSheetState
import androidx.compose.material.Scaffold
import androidx.compose.material.SnackbarHostState
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstraintLayout
import androidx.constraintlayout.compose.Dimension
import com.brabefen.luna.windowactuators.dashboard.viewmodel.WindowActuatorDashboardViewModel
import com.brabefen.luna.windowactuators.model.dashboard.WindowActuatorDashBoardDataStatus
import com.brabefen.luna.windowactuators.model.dashboard.WindowActuatorDashBoardListData
import com.pelnetro.design.composables.card.WindowControlState
import com.pelnetro.design.theme.MainTheme
import kotlinx.coroutines.CoroutineScope

/**
 * None of these fields is created here, so the caller builds the states and hosts and passes them
 * in before surfaceContent is composed.
 */
class WindowActuatorViewSurface(private val model: WindowActuatorDashboardViewModel,private val fragment: WindowActuatorFragment,private val sheetState: ModalBottomSheetState,private val bottomSheetState: ModalBottomSheetState,
                                private val scope: CoroutineScope,private val status: MutableState<WindowActuatorDashBoardDataStatus>,private val flagG: MutableState<Boolean>,
                                private val flagH: MutableState<Boolean>,
                                private val emptyScreenType: MutableState<WindowActuatorDashboardViewModel.EmptyScreenType?>,private val listData: MutableState<WindowActuatorDashBoardListData>,
                                private val stringK: MutableState<String?>,
                                private val snackbarL: SnackbarHostState,
                                private val snackbarM: SnackbarHostState,private val snackbarN: SnackbarHostState,private val snackbarO: SnackbarHostState
                                ,private val flagP: MutableState<Boolean>,private val flagQ: MutableState<Boolean>,private val stringR: MutableState<String>,
                                private val windowControlState: MutableState<WindowControlState>){
    /**
     * Marked composable, so it can only be called from another composable function.
     */
    @Composable
    fun surfaceContent(){

        Surface(modifier = Modifier.fillMaxSize()) {
            // The scaffold's padding values are applied before fillMaxSize and background, so the
            // colour is drawn only inside the padded area.
            Scaffold { paddingValues ->

                    ConstraintLayout(
                        modifier = Modifier
                            .padding(paddingValues)
                            .fillMaxSize()
                            .background(MainTheme.colors.backgroundDisabled)

                    ) {

                        // createRefs hands back references matched by position, so the order of
                        // these four names decides which reference each one is.
                        val (linearProgress, appBar, scanFab, unknownDeviceProgressBar) = createRefs()

                        Box(
                            modifier = Modifier.constrainAs(unknownDeviceProgressBar) {
                                // Both links carry a 16 dp margin, placing the box 16 dp in from
                                // the bottom and end edges.
                                bottom.linkTo(parent.bottom, 16.dp)
                                end.linkTo(parent.end, 16.dp)
                            }
                        )

                            LinearProgressIndicator(modifier = Modifier.constrainAs(linearProgress) {
                                // Only the top is linked vertically, so the indicator hangs
                                // directly under whatever is constrained to appBar.
                                top.linkTo(appBar.bottom)
                                start.linkTo(parent.start)
                                end.linkTo(parent.end)
                                // fillToConstraints stretches the width between the start and end
                                // links, making the indicator span the parent's full width.
                                width = Dimension.fillToConstraints
                            }
                            )

                    }

            }
        }
    }
}
