/*
 * Runs the final step of putting a device into Matter commissioning mode, driven by the view
 * model's request state. ConnectToMatterAppFinalScreen collects that state and the product image
 * URL, asks the view model for device resources, and passes everything to a stateless screen that
 * picks one of four views. Initial and Loading both show the start screen, and Loading also shows
 * a progress spinner. Failure shows an error screen whose quit path resets the state to Initial.
 * Success shows a ready screen with a bottom sheet of apps, and tapping one reports that app's
 * package name through onLaunchApp.
 */
package com.brabefen.luna.ui.settings.matter.screen

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.ModalBottomSheetLayout
import androidx.compose.material.ModalBottomSheetState
import androidx.compose.material.ModalBottomSheetValue
import androidx.compose.material.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.brabefen.luna.R
import androidx.activity.compose.BackHandler
import com.brabefen.luna.ui.common.DoubleButtonInformationScreen
import com.brabefen.luna.ui.common.ErrorScreen
import com.brabefen.luna.ui.common.ProductImage
import com.brabefen.luna.ui.common.SingleButtonInformationScreen
import com.brabefen.luna.ui.settings.matter.model.CommissioningAppModel
import com.brabefen.luna.ui.settings.matter.viewmodel.MatterViewModel
import com.pelnetro.design.composables.PelneTroLabelMediumText
import com.pelnetro.design.composables.PelneTroParagraphExtraSmallText
import com.pelnetro.design.composables.PelneTroParagraphSmallText
import com.pelnetro.design.composables.PelneTroProgressSpinnerModal
import com.pelnetro.design.composables.PelneTroVerticalSpacer24
import com.pelnetro.design.composables.PelneTroVerticalSpacer8
import com.pelnetro.design.composables.PelneTroVerticalSpacer80
import com.pelnetro.design.icons.PelneTroIcon
import com.pelnetro.design.theme.MainTheme

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Sets both the logo size and the maximum width of the name label, so a name never grows wider
 * than its logo.
 */
private val AppItemSize = 80.dp

/**
 * The list is built on the first read of value, which happens the first time the screen is called
 * without its own list, and every later default call gets that same instance.
 */
private val DefaultCommissioningApps = lazy {
    mutableListOf(
        CommissioningAppModel(
            appName = "Google Home",
            packageName = "com.google.android.apps.chromecast.app"
        ),
        CommissioningAppModel(
            appName = "Samsung SmartThings",
            packageName = "com.samsung.android.oneconnect"
        ),
        CommissioningAppModel(
            appName = "Amazon Alexa",
            packageName = "com.amazon.dee.app"
        )
    )
}

/**
 * Both the start button and the retry button call setLockInCommissionMode, so a retry sends the
 * same request as the first attempt.
 */
@Composable
fun ConnectToMatterAppFinalScreen(
    viewModel: MatterViewModel,
    commissioningAppList: List<CommissioningAppModel> = DefaultCommissioningApps.value,
    onBackPressed: () -> Unit,
    onEnteredCommissioningMode: () -> Unit,
    onLaunchApp: (String) -> Unit,
    onGetHelp: () -> Unit,
) {
    // This is held as State rather than delegated and is read through value when the call is
    // built, so the screen recomposes whenever the request state changes.
    val commissioningState = viewModel.commissioningModeRequestState.collectAsState()
    val productImageUrl by viewModel.productImageUrl.collectAsState()
    // With Unit as the key, getDeviceResources runs once each time this composable enters
    // composition, not on every recomposition.
    LaunchedEffect(Unit) {
        viewModel.getDeviceResources()
    }
    // onQuitCommissioning sets the state back to Initial, and the when below then shows the start
    // screen again.
    ConnectToMatterAppFinalStatelessScreen(
        viewState = commissioningState.value,
        productImageUrl = productImageUrl,
        commissioningAppList = commissioningAppList,
        onBeginConnecting = viewModel::setLockInCommissionMode,
        onEnteredCommissioningMode = onEnteredCommissioningMode,
        onLaunchApp = onLaunchApp,
        onBackPressed = onBackPressed,
        onQuitCommissioning = { viewModel.updateState(MatterViewModel.CommissioningModeRequestState.Initial) },
        onTryAgain = viewModel::setLockInCommissionMode,
        onGetHelp = onGetHelp
    )
}

/**
 * Holds no state of its own; what it shows depends only on its arguments, and every user action
 * leaves through one of the callbacks.
 */
@Composable
fun ConnectToMatterAppFinalStatelessScreen(
    viewState: MatterViewModel.CommissioningModeRequestState,
    productImageUrl: String,
    commissioningAppList: List<CommissioningAppModel>,
    onBeginConnecting: () -> Unit,
    onEnteredCommissioningMode: () -> Unit,
    onLaunchApp: (String) -> Unit,
    onBackPressed: () -> Unit,
    onQuitCommissioning: () -> Unit,
    onTryAgain: () -> Unit,
    onGetHelp: () -> Unit,
) {
    // Failure is matched by type, so any Failure instance takes that branch, while the other three
    // states are matched by equality.
    when (viewState) {
        // Loading emits the same start screen as Initial along with the spinner, so the start
        // content stays in place while the request runs.
        MatterViewModel.CommissioningModeRequestState.Loading -> {
            PelneTroProgressSpinnerModal(stringResource(R.string.loading))
            StartCommissioningMode(
                productImageUrl = productImageUrl,
                onBackPressed = onBackPressed,
                onBeginConnecting = onBeginConnecting
            )
        }
        MatterViewModel.CommissioningModeRequestState.Initial ->
            StartCommissioningMode(
            productImageUrl = productImageUrl,
            onBackPressed = onBackPressed,
            onBeginConnecting = onBeginConnecting
        )
        is MatterViewModel.CommissioningModeRequestState.Failure ->
            CommissioningModeError(
                onQuitCommissioning = onQuitCommissioning,
                onTryAgain = onTryAgain,
                onGetHelp = onGetHelp
            )
        // Only this branch uses commissioningAppList and onLaunchApp, because the app choices
        // appear only after the request succeeds.
        MatterViewModel.CommissioningModeRequestState.Success -> {
            CommissioningModeReady(
                onLaunchApp = onLaunchApp,
                onEnteredCommissioningMode = onEnteredCommissioningMode,
                commissioningAppList = commissioningAppList,
                productImageUrl = productImageUrl
            )
        }
    }
}

/**
 * The bottom button goes back and the main button starts the commissioning-mode request.
 */
@Composable
private fun StartCommissioningMode(
    productImageUrl: String,
    onBackPressed: () -> Unit,
    onBeginConnecting: () -> Unit
) {
    SingleButtonInformationScreen(
        title = stringResource(R.string.add_device),
        headingDescriptionText = stringResource(R.string.commission_matter_app_final_description_1),
        bodyText = stringResource(R.string.commission_matter_app_final_description_2),
        primaryButtonText = stringResource(R.string.commission_matter_app_final_button_1),
        productImageUrl = productImageUrl,
        onClickBottomButton = onBackPressed,
        onMainButtonClicked = onBeginConnecting
    )
}

/**
 * show and hide are suspend functions, so the toggle runs in a coroutine and reads isVisible when
 * that coroutine starts, not when this function is called.
 */
private fun toggleSheet(
    coroutineScope: CoroutineScope,
    sheetState: ModalBottomSheetState
) {
    coroutineScope.launch {
        if (sheetState.isVisible) {
            sheetState.hide()
        } else {
            sheetState.show()
        }
    }
}

@Composable
private fun CommissioningModeReady(
    onLaunchApp: (String) -> Unit,
    onEnteredCommissioningMode: () -> Unit,
    commissioningAppList: List<CommissioningAppModel>,
    productImageUrl: String
) {
    // Two scopes tied to this composable: one runs the sheet animation and the other runs the
    // delayed app launch. Both are cancelled when the composable leaves composition.
    val coroutineScope = rememberCoroutineScope()
    val sheetState = rememberModalBottomSheetState(
        initialValue = ModalBottomSheetValue.Hidden
    )
    val delayScope = rememberCoroutineScope()

    // The hide runs in the other scope and is not awaited, so the delay gives it time to start.
    // For example, tapping the Alexa entry with the sheet open starts the hide and then calls
    // onLaunchApp("com.amazon.dee.app") 200 ms later.
    fun launchAppWithDelay(packageName: String) {
        delayScope.launch {
            if (sheetState.isVisible) {
                toggleSheet(
                    coroutineScope = coroutineScope,
                    sheetState = sheetState
                )
            }
            // Let the sheet start closing before the app is launched
            delay(200L)
            onLaunchApp(packageName)
        }
    }

    // Only while the sheet shows does this handler take the back press; otherwise back leaves the screen.
    BackHandler(enabled = sheetState.isVisible) {
        // The visibility is checked again inside the handler, so a back press can only hide the
        // sheet and never reopen it.
        if (sheetState.isVisible) {
            toggleSheet(
                coroutineScope = coroutineScope,
                sheetState = sheetState
            )
        }
    }
    // Only the top two corners are rounded, using the 16 spacing dimension, because the sheet
    // rises from the bottom edge.
    val sheetRadius = MainTheme.dimens.spacing16
    // The ready screen is the layout's main content, and the sheet starts hidden until the
    // secondary button opens it.
    ModalBottomSheetLayout(
        sheetState = sheetState,
        sheetShape = RoundedCornerShape(sheetRadius, sheetRadius, 0.dp, 0.dp),
        sheetContent = {
            AppsBottomSheet(
                commissioningAppList = commissioningAppList,
                onLaunchApp = ::launchAppWithDelay,
                onClose =  { toggleSheet(
                    coroutineScope = coroutineScope,
                    sheetState = sheetState
                ) }
            )
        },
    ) {
        // The primary "done" button tells the caller the device is in commissioning mode, and the
        // secondary button opens or closes the app sheet.
        DoubleButtonInformationScreen(
            title = stringResource(R.string.add_device),
            message = stringResource(R.string.commission_matter_app_final_description_3),
            primaryButtonText = stringResource(R.string.commission_matter_app_final_done),
            productImageUrl = productImageUrl,
            secondaryButtonText = stringResource(R.string.commission_matter_app_final_or_add_from_app),
            onPrimaryButtonClick = onEnteredCommissioningMode,
            onSecondaryButtonClick = { toggleSheet(
                coroutineScope = coroutineScope,
                sheetState = sheetState
            ) }
        )
    }
}

/**
 * Shows a header with a close button, a horizontal row of the given apps, and a closing paragraph.
 */
@Composable
private fun AppsBottomSheet(
    commissioningAppList: List<CommissioningAppModel>,
    onLaunchApp: (String) -> Unit,
    onClose: () -> Unit
) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(MainTheme.dimens.spacing8),
            contentAlignment = Alignment.TopStart
        ) {
            // The 40 spacing padding on both sides keeps the centred title clear of the close
            // button at the end of the same box.
            PelneTroLabelMediumText(
                modifier = Modifier
                    .fillMaxWidth()
                    .align(Alignment.Center)
                    .padding(
                        horizontal = MainTheme.dimens.spacing40
                    ),
                text = stringResource(R.string.commission_matter_app_final_bottom_sheet_add_from_app),
                textAlign = TextAlign.Center
            )
            // Closing calls onClose, which toggles the sheet, and the icon reuses the nav_back
            // string as its content description.
            IconButton(
                onClick = onClose,
                modifier = Modifier
                    .align(Alignment.CenterEnd)
            ) {
                Icon(
                    modifier = Modifier.padding(horizontal = MainTheme.dimens.spacing24),
                    imageVector = PelneTroIcon.Small.Close,
                    tint = MainTheme.colors.contentSecondary,
                    contentDescription = stringResource(R.string.nav_back)
                )
            }
        }
        PelneTroVerticalSpacer24()
        // SpaceAround spreads the app items evenly across the full width when they fit.
        LazyRow(
            modifier = Modifier
                .fillMaxWidth()
                .padding(MainTheme.dimens.spacing8),
            horizontalArrangement = Arrangement.SpaceAround
        ) {
            populateAppsRow(
                commissioningAppList = commissioningAppList,
                onLaunchApp = onLaunchApp
            )
        }
        PelneTroVerticalSpacer24()
        PelneTroParagraphSmallText(
            modifier = Modifier.padding(MainTheme.dimens.spacing8),
            text = stringResource(R.string.commission_matter_app_final_bottom_sheet_bottom_text),
            textAlign = TextAlign.Center
        )
        PelneTroVerticalSpacer80()
    }
}

/**
 * Items are added by index, and each click passes that item's packageName to onLaunchApp. An empty
 * list gives an empty row.
 */
private fun LazyListScope.populateAppsRow(
    commissioningAppList: List<CommissioningAppModel>,
    onLaunchApp: (String) -> Unit,
) {
    items(commissioningAppList.size) {
        val app = commissioningAppList[it]
        AppItem(app = app) {
            onLaunchApp.invoke(app.packageName)
        }
    }
}


/**
 * The whole column is clickable, so tapping either the logo or the name triggers onClick.
 */
@Composable
private fun AppItem(
    app: CommissioningAppModel,
    onClick: () -> Unit,
) {
    Column(
        modifier = Modifier.clickable {
            onClick.invoke()
        },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Uses the app's logoUrl with the placeholder turned off.
        ProductImage(
            modifier = Modifier
                .size(AppItemSize)
                .padding(MainTheme.dimens.spacing8),
            productImageUrl = app.logoUrl,
            showPlaceholder = false
        )
        PelneTroVerticalSpacer8()
        // A name longer than the logo width wraps onto at most two lines and is then cut off with
        // an ellipsis.
        PelneTroParagraphExtraSmallText(
            modifier = Modifier.widthIn(min = 0.dp, max = AppItemSize),
            text = app.appName,
            textAlign = TextAlign.Center,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis
        )
    }
}

/**
 * Back press and the quit button both call onQuitCommissioning, the primary button retries, and
 * the tertiary button opens help.
 */
@Composable
private fun CommissioningModeError(
    onQuitCommissioning: () -> Unit,
    onTryAgain: () -> Unit,
    onGetHelp: () -> Unit
) {
    // This handler is always enabled here, so back resets the commissioning flow instead of
    // leaving the screen.
    BackHandler {
        onQuitCommissioning.invoke()
    }
    ErrorScreen(
        header = stringResource(R.string.something_went_wrong),
        description = stringResource(R.string.commission_matter_app_final_error_description),
        showSecondaryButton = true,
        secondaryButtonText = stringResource(R.string.quit_commissioning),
        onSecondaryButtonClick = onQuitCommissioning,
        onPrimaryButtonClick = onTryAgain,
        onTertiaryButton = onGetHelp
    )
}
