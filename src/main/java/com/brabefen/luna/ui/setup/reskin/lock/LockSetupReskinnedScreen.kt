/*
 * Renders the lock setup start screen in Compose and turns view-model state into UI, navigation
 * and analytics. LockSetupReskinnedScreen collects viewModel.viewState and builds callbacks that
 * start other activities. It hands one-shot events to the caller's lambdas and then calls
 * resetEventState, and it overlays three error screens and a quit dialog that the current error
 * type selects. LockSetupReskinnedContent holds no view model. It shows either a spinner or the
 * description text, gates the primary button on a Bluetooth permission result kept in local state,
 * and reports clicks back through lambdas.
 */
package com.brabefen.luna.ui.setup.reskin.lock

import android.content.Intent
import android.text.Html
import android.text.SpannedString
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Scaffold
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.brabefen.luna.R
import com.brabefen.luna.alarms.deviceSettings.BackHandler
import com.brabefen.luna.analytics.setupDevicesEvent.SetupDevicesFlowAnalytic
import com.brabefen.luna.analytics.setupDevicesEvent.model.EventId
import com.brabefen.luna.analytics.setupDevicesEvent.model.EventTrackingModel
import com.brabefen.luna.analytics.setupDevicesEvent.model.PageTracking
import com.brabefen.luna.analytics.setupDevicesEvent.model.SCENARIO
import com.brabefen.luna.analytics.setupDevicesEvent.model.StatusLoading
import com.brabefen.luna.ui.common.DisposableEffectWithLifecycle
import com.brabefen.luna.ui.common.ErrorScreen
import com.brabefen.luna.ui.common.PermissionChecking
import com.brabefen.luna.ui.common.PermissionCheckingType
import com.brabefen.luna.ui.common.ProductImage
import com.brabefen.luna.ui.common.ReSkinnedWebViewActivity
import com.brabefen.luna.ui.setup.DeviceInstallationWebviewActivity
import com.brabefen.luna.utils.InstallInstructionsType
import com.brabefen.luna.utils.LunaIntents
import com.brabefen.luna.utils.toAnnotatedString
import com.pelnetro.design.composables.PelneTroProgressSpinner
import com.pelnetro.design.composables.PelneTroVerticalSpacer12
import com.pelnetro.design.composables.PelneTroVerticalSpacer16
import com.pelnetro.design.composables.PelneTroVerticalSpacer20
import com.pelnetro.design.composables.PelneTroTopBar
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.composables.alerts.PelneTroAlert
import com.pelnetro.design.composables.button.PelneTroButtonDock
import com.pelnetro.design.composables.button.PelneTroPrimaryButton
import com.pelnetro.design.composables.button.PelneTroTertiaryButton
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme
import com.google.accompanist.permissions.ExperimentalPermissionsApi

@Composable
@OptIn(ExperimentalPermissionsApi::class)
fun LockSetupReskinnedScreen(
    viewModel: LockSetupReskinnedViewModel,
    onStartRegistration: (event: LockSetupReskinnedEvent.StartRegistrationFlow) -> Unit,
    onStartResetLockFlow: (data: Intent) -> Unit
) {
    // State is collected with lifecycle awareness, and the lambdas below read uiState.value when
    // they run, so a click sees the latest state rather than the state at composition time.
    val uiState = viewModel.viewState.collectAsStateWithLifecycle()
    // Set by the top bar close action and by every error screen's secondary button; only the
    // alert's primary button clears it again.
    var showErrorDialog by remember { mutableStateOf(false) }
    val context = LocalContext.current

    // Used by the quit alert and by the UniversalError screen's main button; it leaves setup by
    // starting the intent built by LunaIntents.clearActivityStackToKeychainIntent.
    val buttonCallback: () -> Unit = {
        context.startActivity(
            LunaIntents.clearActivityStackToKeychainIntent(
                context
            )
        )
    }

    // Opens the current supportUrl in a web view activity; the URL is read when the callback runs.
    val getHelpCallback: () -> Unit = {
        context.startActivity(
            ReSkinnedWebViewActivity.createIntent(
                context, uiState.value.supportUrl
            )
        )
    }

    // Wired to the tertiary button as onViewInstruction: with showAdditionalInfo set it opens the
    // installation web view for this device's ids, otherwise it falls back to the help page.
    val continueSetupCallback: () -> Unit = {
        if (uiState.value.showAdditionalInfo) {
            context.startActivity(
                DeviceInstallationWebviewActivity.createIntent(
                    context,
                    uiState.value.universalDeviceId,
                    uiState.value.serialNumber,
                    uiState.value.hostHardwareId,
                    230,
                    InstallInstructionsType.UnityModuleInstallInstructions
                )
            )
        } else {
            getHelpCallback.invoke()
        }
    }

    // A null or blank message such as "   " fails takeIf and falls back to the string resource. A
    // non-blank message is parsed as legacy HTML so its tags become spans before conversion to
    // AnnotatedString. This is recomputed on every recomposition.
    val validatedContent = uiState.value.startingSetupMessage?.takeIf { it.isNotBlank() }
        ?.let { Html.fromHtml(it, Html.FROM_HTML_MODE_LEGACY) }
        ?.toAnnotatedString()
        ?: SpannedString.valueOf(stringResource(R.string.focus_sdk_configuration_status_code_0))
            .toAnnotatedString()

    BackHandler {
        // back press disabled
    }

    // The effect below works on this one snapshot, so the event it checks and the event it passes
    // on are the same object.
    val currentUiState = uiState.value
    // Keyed on the event, so the block reruns whenever the event value changes, including a change
    // back to null, which takes the empty branch.
    LaunchedEffect(currentUiState.event) {
        when (currentUiState.event) {
            is LockSetupReskinnedEvent.StartRegistrationFlow -> {
                // Both navigation events close the loading page's duration metric before handing
                // control to the caller.
                SetupDevicesFlowAnalytic.logEventPageDuration(
                    PageTracking.LOADING_PAGE,
                    EventId.SCANNING_FOR_DEVICE_LOADING_PAGE_DURATION
                )
                onStartRegistration.invoke(currentUiState.event)
            }

            is LockSetupReskinnedEvent.StartResetLockFlow -> {
                SetupDevicesFlowAnalytic.logEventPageDuration(
                    PageTracking.LOADING_PAGE,
                    EventId.SCANNING_FOR_DEVICE_LOADING_PAGE_DURATION
                )
                // A local copy lets the compiler smart-cast to StartResetLockFlow so its lock list
                // and serial number can be read.
                val event = currentUiState.event
                onStartResetLockFlow.invoke(
                    Intent().apply {
                        // The lock list is copied into an ArrayList so it can travel as an Intent
                        // extra; the "lock_list" and "lock_serialNumber" keys must match what the
                        // receiver of onStartResetLockFlow reads.
                        putExtra(
                            "lock_list",
                            ArrayList(event.standaloneLocksToReset))
                        putExtra(
                            "lock_serialNumber",
                            event.serialNumber
                        )
                    }
                )
            }

            null -> {}
        }
        // Runs after every branch, null included, so the view model is told the current event has
        // been handled.
        viewModel.resetEventState()
    }

    // Page start is logged on create and duration on destroy; descriptionText records whichever
    // text validatedContent held when the page started.
    DisposableEffectWithLifecycle(
        onCreate = {
            SetupDevicesFlowAnalytic.logEventPageStart(
                PageTracking.BEGIN_SETUP_PAGE,
                SetupDevicesFlowAnalytic.generateEventDataPageStart(EventId.BEGIN_SETUP_PAGE).apply {
                    descriptionText = validatedContent.text
                },
            )
        },
        onDestroy = {
            SetupDevicesFlowAnalytic.logEventPageDuration(PageTracking.BEGIN_SETUP_PAGE, EventId.BEGIN_SETUP_PAGE_DURATION)
        }
    )

    MainTheme {
        Surface(
            modifier = Modifier
                .fillMaxSize()
                .safeDrawingPadding(),
        ) {
            Box(
                contentAlignment = Alignment.TopStart
            ) {
                LockSetupReskinnedContent(
                    isLoading = uiState.value.showLoading,
                    initializedData = uiState.value.showSetupContent,
                    brandedImageUrl = uiState.value.brandedImageUrl,
                    brandedImageRes = uiState.value.interconnectModuleImage,
                    loadingContent = uiState.value.loadingMessage,
                    content = validatedContent,
                    primaryButtonText = uiState.value.callToActionTextResId,
                    secondaryButtonText = uiState.value.titleResId,
                    onNavigateBack = {
                        SetupDevicesFlowAnalytic.logSetupMetric(
                            PageTracking.BEGIN_SETUP_PAGE.value,
                            EventTrackingModel(EventId.BEGIN_SETUP_QUIT_CLICK).apply {
                                // deviceInfo may be null, in which case serialNumber and
                                // deviceName are sent as null.
                                serialNumber = SetupDevicesFlowAnalytic.deviceInfo?.serialNumber
                                deviceName = SetupDevicesFlowAnalytic.deviceInfo?.deviceName
                                flowIdTracking = true
                                scenario = SCENARIO.LOCK_SET_UP.value
                            }
                        )
                        showErrorDialog = true
                    },
                    onBeginSetup = {
                        SetupDevicesFlowAnalytic.logEventPageStart(
                            PageTracking.LOADING_PAGE,
                            SetupDevicesFlowAnalytic.generateEventDataPageStart(
                                EventId.SCANNING_FOR_DEVICE_LOADING_PAGE
                            ).apply {
                                statusContent = StatusLoading.SCANNING_FOR_DEVICE.value
                            }
                        )
                        viewModel.beginSetup()
                    },
                    onViewInstruction = continueSetupCallback
                )
                // All three error screens are always composed and isShow picks one by the error's
                // subtype; because error is a single value, at most one matches. For CommonError
                // the message comes from errorContent, or is empty when that is null.
                ErrorScreen(
                    header = stringResource(R.string.focus_sdk_setup_failure_header),
                    message = uiState.value.error?.errorContent?.let { stringResource(it) }
                        ?: "",
                    buttonTitle = stringResource(R.string.focus_sdk_buy_replacement_part_btn_title),
                    isShow = uiState.value.error is LockSetupReskinnedError.CommonError,
                    onSecondaryButtonClick = { showErrorDialog = true },
                    onTryAgainClick = { viewModel.tryAgain() },
                )
                // For UniversalError the main button does not retry; it leaves setup through
                // buttonCallback.
                ErrorScreen(
                    header = stringResource(R.string.focus_sdk_setup_failure_header),
                    message = stringResource(R.string.focus_sdk_setup_failure_message),
                    buttonTitle = stringResource(R.string.focus_sdk_setup_failure_upsell_btn_title),
                    isShow = uiState.value.error is LockSetupReskinnedError.UniversalError,
                    onSecondaryButtonClick = { showErrorDialog = true },
                    onTryAgainClick = buttonCallback
                )
                // For ServerError the screen adds system bar padding and a primary button that
                // opens the help page, while the main button still retries.
                ErrorScreen(
                    modifier = Modifier.systemBarsPadding(),
                    header = stringResource(R.string.focus_sdk_setup_failure_header),
                    message = stringResource(
                        R.string.focus_sdk_cannot_communicate_message
                    ),
                    buttonTitle = stringResource(R.string.focus_sdk_buy_replacement_part_btn_title),
                    isShow = uiState.value.error is LockSetupReskinnedError.ServerError,
                    onSecondaryButtonClick = { showErrorDialog = true },
                    onTryAgainClick = { viewModel.tryAgain() },
                    onPrimaryButtonClick = getHelpCallback,
                )
                // Placed last in the Box so the quit alert draws over the content and any error
                // screen.
                if (showErrorDialog) {
                    PelneTroAlert(
                        title = stringResource(R.string.unity_quit_conformation_page_title),
                        message = stringResource(R.string.unity_quit_conformation_page_message),
                        primaryText = stringResource(R.string.app_cancel),
                        secondaryText = stringResource(R.string.focus_sdk_quit_btn_title),
                        onPrimaryClick = {
                            showErrorDialog = false
                        },
                        onSecondaryClick = buttonCallback,
                    )
                }
            }
        }
    }
}

/**
 * Takes already-resolved state values and reports user actions only through the three callbacks.
 */
@Composable
@ExperimentalPermissionsApi
fun LockSetupReskinnedContent(
    isLoading: Boolean,
    initializedData: Boolean,
    brandedImageUrl: String?,
    brandedImageRes: Int?,
    loadingContent: Int?,
    content: AnnotatedString,
    primaryButtonText: Int?,
    secondaryButtonText: Int?,
    onNavigateBack: () -> Unit,
    onBeginSetup: () -> Unit,
    onViewInstruction: () -> Unit
) {
    // shouldCheckPermission starts true so the request is made on the first non-loading
    // composition. Declining sets it false, which removes PermissionChecking, and a later primary
    // button tap sets it true to ask again. isPermissionGranted stays true once granted.
    var shouldCheckPermission by remember { mutableStateOf(true) }
    var isPermissionGranted by remember { mutableStateOf(false) }

    Scaffold(
        modifier = Modifier.fillMaxSize(),
        topBar = {
            PelneTroTopBar(
                if (isLoading && initializedData) {
                    stringResource(2132083016)
                } else {
                    stringResource(2132083022)
                },
                navigationIcon = if (!isLoading) Icons.XMARK.resId else null,
                onNavigationIconClick = onNavigateBack
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier.padding(padding),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // weight(1f) gives the scrollable area all remaining height, which keeps the button
            // dock below it at the bottom.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState()),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                ProductImage(imageUrl = brandedImageUrl, imageRes = brandedImageRes)
                if (isLoading) {
                    PelneTroVerticalSpacer20()
                    // With a null loadingContent, only the spacer is shown under the image and no
                    // spinner appears.
                    loadingContent?.let {
                        PelneTroProgressSpinner(text = stringResource(it))
                    }
                } else {
                    PelneTroVerticalSpacer16()
                    PelneTroParagraphMediumText(
                        Modifier
                            .fillMaxWidth()
                            .padding(horizontal = MainTheme.dimens.spacing16),
                        content
                    )
                }
            }
            // The permission request and both buttons exist only when not loading.
            if (!isLoading) {
                // Ask for Bluetooth access until it is granted or declined
                if (!isPermissionGranted && shouldCheckPermission) {
                    PermissionChecking(
                        PermissionCheckingType.Bluetooth,
                        { isPermissionGranted = true },
                        { shouldCheckPermission = false }
                    )
                }
                PelneTroButtonDock {
                    // A null primaryButtonText resource hides the primary button entirely.
                    primaryButtonText?.let {
                        val primaryText = stringResource(it)
                        PelneTroPrimaryButton(
                            text = primaryText,
                            onClick = {
                                if (isPermissionGranted) {
                                    SetupDevicesFlowAnalytic.logEventButtonClicked(
                                        PageTracking.BEGIN_SETUP_PAGE,
                                        EventId.BEGIN_SETUP_BEGIN_SETUP_CLICK,
                                        primaryText
                                    )
                                    onBeginSetup()
                                } else {
                                    shouldCheckPermission = true
                                }
                            }
                        )
                    }
                    PelneTroVerticalSpacer12()
                    secondaryButtonText?.let {
                        // The click is logged with a fixed help label, while the button shows the
                        // text from secondaryButtonText.
                        val getHelpText = stringResource(2132082974)
                        PelneTroTertiaryButton(
                            text = stringResource(it),
                            onClick = {
                                SetupDevicesFlowAnalytic.logEventButtonClicked(
                                    PageTracking.BEGIN_SETUP_PAGE,
                                    EventId.BEGIN_SETUP_GET_HELP_CLICK,
                                    getHelpText
                                )
                                onViewInstruction()
                            }
                        )
                    }
                }
            }
        }
    }
}
