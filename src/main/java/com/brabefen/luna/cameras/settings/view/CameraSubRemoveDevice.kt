/*
 * Runs a camera removal flow inside a nested animated navigation host with three routes: a main
 * page that asks for confirmation, a progress page, and a page shown after a forced removal. The
 * screen reads the camera from the view model's success state, requests the device resources once
 * and collects the removal view state. Confirming the dialog calls doRemoveDevice and moves to the
 * progress route. A LaunchedEffect keyed on isSavedSuccessfully then routes the result: a forced
 * removal opens the forced-removal page, a plain success shows a positive banner whose dismissal
 * calls onDeviceRemoved, and a failure shows a negative banner and returns to the main page. The
 * banner and dialog flags are remembered state that the host and the graph builder share.
 */
package com.brabefen.luna.cameras.settings.view

import com.brabefen.luna.R
import android.content.Context
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import com.brabefen.luna.alarms.deviceSettings.BackHandler
import com.brabefen.luna.cameras.settings.viewmodel.CameraSettingsViewModel
import com.brabefen.luna.model.doorbell.Doorbell
import com.brabefen.luna.ui.animation.defaultTransitionComposable
import com.brabefen.luna.ui.common.DoubleButtonInformationScreen
import com.brabefen.luna.ui.common.ProgressScreen
import com.brabefen.luna.ui.common.SingleButtonInformationScreen
import com.brabefen.luna.utils.popBackTo
import com.brabefen.luna.utils.viewmodel.successOrNull
import com.google.accompanist.navigation.animation.AnimatedNavHost
import com.google.accompanist.navigation.animation.rememberAnimatedNavController
import com.pelnetro.design.composables.PelneTroIcon
import com.pelnetro.design.composables.dialog.PelneTroAlertDialog
import com.pelnetro.design.theme.Icons

@Composable
fun CameraSubRemoveDevice(
    controller: NavHostController = rememberAnimatedNavController(),
    viewModel: CameraSettingsViewModel,
    bannerId: Int,
    onRemoveDeviceHelpClicked: () -> Unit,
    onTopAppBarClickLeft: () -> Boolean,
    onDeviceRemoved: () -> Unit
) {
    // Until the camera state is a success nothing is drawn; the early return skips the nav host,
    // both effects and both banners.
    val cameraViewState = viewModel.cameraViewState.value.successOrNull() ?: return

    // The padding and icon size are used only by the icon on the forced-removal page.
    val cardPadding = PaddingValues(
        top = 72.dp,
        bottom = 96.dp
    )
    val iconSize = 64.dp

    val type = cameraViewState.camera.cameraType
    // Keyed on Unit, so the resources for this serial are requested once when the screen enters
    // composition, not on every recomposition.
    LaunchedEffect(Unit) {
        viewModel.getDeviceResources(cameraViewState.camera.serial)
    }

    val context = LocalContext.current
    val removeDeviceState = viewModel.removeDeviceViewState.collectAsState()
    // These flags survive recomposition and are passed on as MutableState so the graph
    // destinations can write the same values the banners read.
    val successBannerShown = remember {
        mutableStateOf(false)
    }
    val failureBannerShown = remember { mutableStateOf(false) }
    val removeDialogShow = remember { mutableStateOf(false) }
    // These are read again on each recomposition; a null isSavedSuccessfully means no result has
    // arrived yet.
    val isSavedSuccessfully = removeDeviceState.value.isSavedSuccessfully
    val isForcefullyRemoved = removeDeviceState.value.isForcefullyRemoved

    AnimatedNavHost(
        navController = controller,
        startDestination = "MAIN_PAGE"
    ) {
        buildRemoveDeviceNavGraph(
            viewModel = viewModel,
            context = context,
            controller = controller,
            onTopAppBarClickLeft = onTopAppBarClickLeft,
            onRemoveDeviceHelpClicked = onRemoveDeviceHelpClicked,
            removeDialogShow = removeDialogShow,
            failureBannerShown = failureBannerShown,
            removeDeviceState = removeDeviceState,
            onDeviceRemoved = onDeviceRemoved,
            cameraType = type,
            cardPadding = cardPadding,
            iconSize = iconSize
        )
    }
    // React to the outcome of the removal request
    LaunchedEffect(isSavedSuccessfully) {
        when (isSavedSuccessfully) {
            true -> if (isForcefullyRemoved) {
                // popUpTo MAIN_PAGE inclusive clears MAIN_PAGE and PROGRESS, so FORCE_REMOVED is
                // the only entry left and back cannot return to the confirmation screen.
                controller.navigate("FORCE_REMOVED") {
                    popUpTo("MAIN_PAGE") { inclusive = true }
                }
            } else {
                // A plain success stays on the progress page, and leaving the flow waits until the
                // positive banner is dismissed.
                successBannerShown.value = true
            }
            false -> {
                // The effect re-runs only when isSavedSuccessfully changes, so a second failure in
                // a row reaches this branch again only if the value leaves false between attempts.
                failureBannerShown.value = true
                viewModel.clearChangeSaved()
                controller.popBackTo("MAIN_PAGE")
            }
            null -> {}
        }
    }
    // The message is a hard-coded resource id; dismissing the banner both hides it and leaves the
    // flow through onDeviceRemoved.
    EagleSettingPositiveBanner(2132083616, bannerId, successBannerShown.value, {
        successBannerShown.value = false
        onDeviceRemoved()
    })

    // Dismissing this banner only hides it, so the user stays on the main page and can try again.
    EagleSettingNegativeBanner(2132083615, bannerId, failureBannerShown.value, {
        failureBannerShown.value = false
    })
}

/**
 * Takes State holders instead of plain values so each destination reads and writes the same flags
 * as the parent screen.
 */
private fun NavGraphBuilder.buildRemoveDeviceNavGraph(
    viewModel: CameraSettingsViewModel,
    context: Context,
    controller: NavHostController,
    onTopAppBarClickLeft: () -> Boolean,
    onRemoveDeviceHelpClicked: () -> Unit,
    removeDialogShow: MutableState<Boolean>,
    failureBannerShown: MutableState<Boolean>,
    removeDeviceState: State<CameraSettingsViewModel.ViewState.RemoveDeviceViewState>,
    onDeviceRemoved: () -> Unit,
    cameraType: Doorbell.CameraType,
    cardPadding: PaddingValues,
    iconSize: Dp
) {
    defaultTransitionComposable("MAIN_PAGE") {
        // Confirmation dialog shown before the device is actually removed
        if (removeDialogShow.value) {
            // Confirming starts the removal, opens the progress route and then closes the dialog;
            // dismissing only closes it.
            PelneTroAlertDialog(
                title = stringResource(2132087564),
                body = stringResource(2132083610),
                confirmButtonText = stringResource(2132087495),
                dismissButtonText = stringResource(2132082931),
                onDismiss = { removeDialogShow.value = false },
                onConfirm = {
                    viewModel.doRemoveDevice(context)
                    controller.navigate("PROGRESS")
                    removeDialogShow.value = false
                }
            )
        }
        // The primary button hides any failure banner left from an earlier attempt before it opens
        // the confirmation dialog.
        DoubleButtonInformationScreen(
            title = stringResource(R.string.settings_remove_device),
            onNavigateBack = { onTopAppBarClickLeft() },
            message = stringResource(2132087562),
            secondaryButtonText = stringResource(2132087495),
            primaryButtonText = stringResource(2132082974),
            onPrimaryButtonClick = {
                failureBannerShown.value = false
                removeDialogShow.value = true
            },
            moreInfoAction = onRemoveDeviceHelpClicked,
            productImageUrl = removeDeviceState.value.productImageUrl
        )
    }
    defaultTransitionComposable("PROGRESS") {
        progressPageContent()
    }
    defaultTransitionComposable("FORCE_REMOVED") {
        // System back, the top bar's back and the primary button all call onDeviceRemoved, so this
        // page can only be left by exiting the flow.
        BackHandler { onDeviceRemoved() }
        // Used as an expression, this when must be exhaustive, so adding a CameraType value will
        // not compile until that value is given a message resource.
        val messageTitleResId = when (cameraType) {
            Doorbell.CameraType.EagleDoorbell -> 2132083612
            Doorbell.CameraType.EagleIndoor -> 2132083613
            Doorbell.CameraType.EagleOutdoor -> 2132083614
            Doorbell.CameraType.Unknown -> 2132087667
        }
        SingleButtonInformationScreen(
            title = stringResource(R.string.settings_remove_device),
            productImage = {
                PelneTroIcon(
                    it
                        .padding(cardPadding)
                        .fillMaxWidth()
                        .size(iconSize),
                    Icons.SPIRAL_ARROW,
                )
            },
            infoMessage = stringResource(messageTitleResId),
            subtitle = stringResource(2132087528),
            primaryButtonText = stringResource(2132082946),
            onBackClick = onDeviceRemoved,
            onPrimaryButtonClick = onDeviceRemoved,
        )
    }
}

/**
 * Wraps ProgressScreen for the PROGRESS route, which stays on screen until the result effect moves
 * away from it.
 */
@Composable
private fun progressPageContent() {
    ProgressScreen()
}
