/*
 * Displays the device-selection screen for editing a window actuator group and renders the view
 * model's results. ManageGroupDevicesScreen asks the view model for the group list once, collects
 * its view state and keeps one banner state for the success and failure banners, which are tinted
 * with the caller's colour. Content reacts to each ViewModelResult it receives: it updates the
 * actuator list, the select-all flag and the continue-button flag, shows a saving spinner and
 * forwards success or failure to its callbacks. Failures go through onFailure, which always clears
 * the spinner.
 */
package com.brabefen.luna.windowactuators.group.view

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.neverEqualPolicy
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.constraintlayout.compose.Dimension
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import androidx.navigation.compose.rememberNavController
import com.brabefen.luna.windowactuators.R
import com.brabefen.luna.utils.viewmodel.ViewModelException
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.brabefen.luna.windowactuators.group.viewmodel.EditWindowGroupViewModel
import com.brabefen.luna.windowactuators.model.BannerState
import com.brabefen.luna.windowactuators.model.group.EditGroupException
import com.brabefen.luna.windowactuators.model.group.WindowActuatorWrapInfo
import com.pelnetro.design.composables.PelneTroProgressSpinnerModal
import com.pelnetro.design.composables.PelneTroTopBar
import com.pelnetro.design.composables.banner.PelneTroNegativeBanner
import com.pelnetro.design.composables.banner.PelneTroPositiveBanner
import com.pelnetro.design.composables.button.PelneTroButtonDock
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme
import org.slf4j.LoggerFactory

/**
 * A single logger shared by every composable in this file; it is used only for debug and error
 * tracing.
 */
private val logger = LoggerFactory.getLogger("ManageGroupDevicesScreen")

@Composable
fun ManageGroupDevicesScreen(
    color : Int,
    model: EditWindowGroupViewModel = viewModel(),
    controller: NavController = rememberNavController(),
) {
    // Keyed on Unit, so the list is requested only when the screen first enters composition, not
    // on each recomposition.
    LaunchedEffect(Unit){
        model.getGroupListData()
    }
    val viewResult = model.viewState.collectAsState()
    // One state drives both banners, so at most one can be visible at a time; dismissing either
    // one resets it to NO_BANNER.
    val bannerState = remember { mutableStateOf(BannerState.NO_BANNER) }

    MainTheme {
        Surface(
            modifier = Modifier.fillMaxSize(),
            content = {
                ScreenScaffoldContent(
                    controller,
                    model,
                    viewResult,
                    bannerState
                )()
            }
        )

        // Color(color) reads the Int as a packed ARGB value, so the caller must pass a full colour
        // including alpha.
        PelneTroPositiveBanner(
            message = stringResource(id = R.string.success_saved),
            bannerColor = Color(color),
            isVisible = bannerState.bannerState == BannerState.BANNER_SUCCESS,
            onDismiss = {
                bannerState.bannerState = BannerState.NO_BANNER
            }
        )

        PelneTroNegativeBanner(
            message = stringResource(id = R.string.group_save_set_fail),
            bannerColor = Color(color),
            isVisible = bannerState.bannerState == BannerState.BANNER_FAILURE,
            onDismiss = {
                bannerState.bannerState = BannerState.NO_BANNER
            }
        )
    }
}

@Composable
internal fun Content(
    modifier: Modifier,
    result: ViewModelResult<EditWindowGroupViewModel.ViewState>,
    onCheckChanged : (Boolean) -> Unit,
    onCancel : () -> Unit,
    onContinue : () -> Unit,
    onSuccess : () -> Unit,
    onError : () -> Unit,
) {
    // The MutableState object is kept alongside the delegated var so that it can be handed to
    // onFailure, which clears the flag from outside this scope.
    val processingState = remember { mutableStateOf(false) }
    var isProcessing by processingState

    // With neverEqualPolicy, every assignment notifies readers even when the same list reference
    // is assigned again, so a list updated in place and reassigned still recomposes the rows.
    val windowActuatorsState = remember { mutableStateOf(listOf<WindowActuatorWrapInfo>(), policy = neverEqualPolicy()) }
    var windowActuators by windowActuatorsState
    val allDevicesSelectedState = remember { mutableStateOf(false) }
    var allDevicesSelected by allDevicesSelectedState
    val continueButtonEnabledState = remember { mutableStateOf(false) }
    var continueButtonEnabled by continueButtonEnabledState
    val title = stringResource(id = R.string.select_devices)

    // Keyed on result, so each new result instance cancels the previous effect and runs this
    // branch again.
    LaunchedEffect(result) {
        when (result) {
            is ViewModelResult.Processing -> {
                logger.debug("Processing")
                // The spinner only appears for processing tagged "manage_group_devices"; any other
                // processing result is logged and leaves the current spinner state unchanged.
                if (result.tag == "manage_group_devices")
                    isProcessing = true
            }
            is ViewModelResult.Success -> {
                // Only WindowActuatorListData replaces the list itself. CheckBoxState updates just
                // the two flags, and ManageGroupDevicesSuccess ends processing before calling
                // onSuccess.
                when(val response = result.value) {
                    is EditWindowGroupViewModel.ViewState.WindowActuatorListData -> {
                        windowActuators = response.list
                        allDevicesSelected = response.isAllDevicesSelected
                        continueButtonEnabled = response.isContinueButtonEnabled
                    }
                    is EditWindowGroupViewModel.ViewState.ManageGroupDevicesSuccess -> {
                        isProcessing = false
                        onSuccess()
                    }
                    is EditWindowGroupViewModel.ViewState.CheckBoxState -> {
                        allDevicesSelected = response.isAllDevicesSelected
                        continueButtonEnabled = response.isContinueButtonEnabled
                    }
                    else -> {
                        logger.debug("Types that do not need to be processed")
                    }
                }
            }
            is ViewModelResult.Failure -> {
                logger.error("view model fail ${result.error}")
                // The caller's onError is passed as the callback; whether it runs depends on the
                // exception cause that onFailure inspects.
                onFailure(onError, processingState, result.error)
            }
        }
    }
    val pelneTroDimens = MainTheme.dimens
    androidx.constraintlayout.compose.ConstraintLayout(
        modifier = modifier
            .fillMaxSize()
    ) {
        // The list fills the space above the button dock, and the dock is pinned to the bottom
        // across the full width.
        val (scrollableList, footer) = createRefs()

        LazyColumn(
            modifier = Modifier
                .constrainAs(scrollableList) {
                    top.linkTo(parent.top)
                    bottom.linkTo(footer.top, pelneTroDimens.spacing16 * -1)
                    width = Dimension.fillToConstraints
                    height = Dimension.fillToConstraints
                },
            content = DeviceListContent(
                onCheckChanged,
                allDevicesSelectedState,
                windowActuatorsState,
                title,
                onCancel
            )
        )

        PelneTroButtonDock(
            modifier = Modifier.constrainAs(footer) {
                bottom.linkTo(parent.bottom)
                start.linkTo(parent.start)
                end.linkTo(parent.end)
                width = Dimension.fillToConstraints
            },
            buttonContent = {
                PrimaryButtonContent(
                    onContinue,
                    continueButtonEnabledState
                )()
            }
        )

        // Because it is composed last inside the layout, the modal is drawn above the list and the
        // dock while saving is in progress.
        if (isProcessing){
            PelneTroProgressSpinnerModal(
                title = stringResource(R.string.modal_saving_changes),
            )
        }
    }
}

/**
 * In both branches the processing flag is reset, so the spinner never stays up after a failure.
 * The callback runs only when the cause is an UpdateGroupException; any other cause is just
 * logged.
 */
private fun onFailure(onRetry : () -> Unit, state : MutableState<Boolean>, exception:ViewModelException) {
             if (exception.cause is EditGroupException.UpdateGroupException){
                state.isProcessing = false
                onRetry()
            }else {
                state.isProcessing = false
                logger.debug("Types of failures that do not need to be handled")
            }
}

/**
 * These accessors read and write the State's value, so assigning through them triggers
 * recomposition just as setting value directly does.
 */
private var MutableState<Boolean>.isProcessing: Boolean
    get() = value
    set(value) {
        this.value = value
    }

private var MutableState<BannerState>.bannerState: BannerState
    get() = value
    set(value) {
        this.value = value
    }

/**
 * Renders the group settings title with a left-arrow navigation icon, and the back action is left
 * to the caller.
 */
@Composable
internal fun GroupSettingsTopBar(onBack : () -> Unit) {
    PelneTroTopBar(
        title = stringResource(id = R.string.title_group_settings),
        navIcon = Icons.ARROW_LEFT.resId,
        onBack = onBack
    )
}
