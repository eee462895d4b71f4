/*
 * A Compose screen that asks the user to confirm disconnecting a hub device and then reports how
 * the disconnect went. The entry composable collects the view model's viewState and turns each
 * result into remembered local flags: a progress flag, the product image URL, a linked-lock flag
 * and a failure flag. It passes those flags down to StatelessScreen and Content, which only draw
 * them. User actions flow back up as lambdas that call the view model's disconnectBleDevice or
 * reset. Back navigation is held off while a disconnect is running.
 */
package com.brabefen.luna.multiprotocolgateway.wifi.view

import com.brabefen.luna.R
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Scaffold
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.constraintlayout.compose.ConstraintLayout
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import androidx.navigation.compose.rememberNavController
import com.brabefen.luna.multiprotocolgateway.wifi.model.HubSettingException
import com.brabefen.luna.multiprotocolgateway.wifi.viewmodel.HubSettingViewModel
import com.brabefen.luna.ui.common.ProgressScreen
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.pelnetro.design.composables.PelneTroVerticalSpacer24
import com.pelnetro.design.composables.banner.PelneTroNegativeBanner
import com.pelnetro.design.composables.button.PelneTroPrimaryButton
import com.pelnetro.design.composables.dialog.PelneTroAlertDialog
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.composables.BaseIcon
import com.pelnetro.design.composables.PelneTroTopBar
import com.pelnetro.design.composables.button.PelneTroButtonDock
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme
import com.brabefen.luna.ui.common.ProductImage
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Named with a fixed string rather than a class. It only logs back presses that are ignored during
 * a disconnect.
 */
private val logger: Logger = LoggerFactory.getLogger("HubDisconnectDeviceScreen")

@Composable
fun HubDisconnectDeviceScreen(
    deviceId: String,
    model: HubSettingViewModel = viewModel(),
    controller: NavController = rememberNavController(),
    backgroundColor: Int,
    onBack: () -> Unit = {},
    onDisconnectWifiSuccess: () -> Unit
) {
    // collectAsState recomposes this screen whenever the view model publishes a new viewState.
    val result = model.viewState.collectAsState()
    // These flags survive recomposition and are written only by the effects and callbacks below.
    // isDisconnecting swaps the whole screen for a progress view, hasLinkedLock opens the alert
    // dialog, and isDisconnectFailed shows the error banner until it is dismissed.
    var isDisconnecting by remember { mutableStateOf(false) }
    var productImgUrl by remember { mutableStateOf("") }
    var hasLinkedLock by remember { mutableStateOf(false) }
    var isDisconnectFailed by remember { mutableStateOf(false) }

    // Keyed on deviceId, so the image request runs on first composition and runs again only if a
    // different deviceId is passed in.
    LaunchedEffect(deviceId) {
        model.getNewDeviceImage(deviceId)
    }

    // The effect restarts for each new state value. A state equal to the previous one does not
    // rerun it, so a repeated identical result is not handled twice.
    LaunchedEffect(result.value) {
        when (val viewState = result.value) {
            is ViewModelResult.Processing -> {
                isDisconnecting = true
            }
            is ViewModelResult.Success -> {
                isDisconnecting = false
                // The Success payload is split into side effects by handleViewState. For example,
                // a NewDeviceDetail payload stores its image URL in productImgUrl, and
                // ProductImage then recomposes with that URL.
                handleViewState(
                    onDisconnectWifiSuccess = onDisconnectWifiSuccess,
                    imageUrl = { productImgUrl = it },
                    gatewaySetupDevice = { hasLinkedLock = true },
                    viewState = viewState.value
                )
            }
            is ViewModelResult.Failure -> {
                isDisconnecting = false
                // Only this failure type raises the banner. Any other Failure just ends the
                // progress view and shows no message.
                if (viewState.cause is HubSettingException.BleDeviceDisconnectFailed) {
                    isDisconnectFailed = true
                }
            }
        }
    }

    MainTheme {
        Surface(modifier = Modifier.fillMaxSize()) {
            StatelessScreen(
                showProgress = isDisconnecting,
                isLinked = hasLinkedLock,
                imageUrl = productImgUrl,
                onBack = onBack,
                onDisconnect = { model.disconnectBleDevice(deviceId) },
                onResetDisconnect = {
                    hasLinkedLock = false
                    model.reset()
                }
            )
        }
        // backgroundColor arrives as an ARGB Int and is wrapped with Color(Int). Dismissing the
        // banner only clears the local flag and does not touch the view model.
        PelneTroNegativeBanner(
            text = stringResource(R.string.disconnect_hub_error_message),
            visible = isDisconnectFailed,
            backgroundColor = Color(backgroundColor),
            showIcon = true,
            dismissible = true,
            onDismiss = { isDisconnectFailed = false }
        )
    }

    // Back navigation is ignored while a disconnect is in progress.
    BackHandler {
        // The top bar's arrow needs no such check, because StatelessScreen replaces the Scaffold
        // and its top bar with the progress view while disconnecting.
        if (isDisconnecting) {
            logger.info("Unable to return because disconnecting")
        } else {
            onBack()
        }
    }
}

/**
 * Maps a success payload to at most one callback. Every ViewState subtype not matched here falls
 * to the empty else branch and is ignored.
 */
private fun handleViewState(
    onDisconnectWifiSuccess: () -> Unit,
    imageUrl: (String) -> Unit,
    gatewaySetupDevice: () -> Unit,
    viewState: HubSettingViewModel.ViewState
) {
    when (viewState) {
        is HubSettingViewModel.ViewState.NewDeviceDetail -> {
            imageUrl(viewState.deviceImageUrl)
        }
        is HubSettingViewModel.ViewState.DisconnectBleDeviceSuccess -> {
            onDisconnectWifiSuccess()
        }
        is HubSettingViewModel.ViewState.HasLinkedLock -> {
            gatewaySetupDevice()
        }
        else -> {}
    }
}

@Composable
private fun StatelessScreen(
    modifier: Modifier = Modifier,
    showProgress: Boolean = false,
    isLinked: Boolean = false,
    imageUrl: String,
    onBack: () -> Unit,
    onDisconnect: () -> Unit,
    onResetDisconnect: () -> Unit
) {
    // While in progress, the entire Scaffold, including the top bar and the disconnect button, is
    // replaced, so the button cannot be pressed a second time mid-disconnect.
    if (showProgress) {
        ProgressScreen(
            title = stringResource(R.string.hub_disconnect_device_title),
            message = stringResource(R.string.disconnect_hub_loading),
            false
        )
    } else {
        // The Scaffold's inner padding is applied to Content so the layout starts below the top
        // bar.
        Scaffold(
            topBar = { DisconnectTopBar(onBack) }
        ) { padding ->
            Content(
                modifier = modifier.padding(padding),
                imageUrl = imageUrl,
                showAlert = isLinked,
                onPrimaryClick = onDisconnect,
                onAlertConfirm = onResetDisconnect
            )
        }
    }
}

@Composable
private fun Content(
    modifier: Modifier = Modifier,
    imageUrl: String,
    showAlert: Boolean = false,
    onPrimaryClick: () -> Unit = {},
    onAlertConfirm: () -> Unit
) {
    ConstraintLayout(modifier = modifier.fillMaxSize()) {
        // The column is pinned to the top of the parent and the button dock to its bottom. They
        // are not constrained to each other.
        val (column, buttonDock) = createRefs()
        // Brings the theme's dimension values, such as spacing16, into scope for the modifiers
        // below.
        with(MainTheme.dimens) {
            Column(
                modifier = Modifier.constrainAs(column) {
                    top.linkTo(parent.top)
                },
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                ProductImage(imageUrl = imageUrl)
                PelneTroVerticalSpacer24()
                PelneTroParagraphMediumText(
                    modifier = Modifier.padding(horizontal = spacing16),
                    text = stringResource(id = R.string.hub_content_power),
                    textAlign = TextAlign.Center
                )
                // Each ExclamationText adds its own spacer before its row, so these three lines
                // are evenly separated from the paragraph and from each other.
                ExclamationText(text = stringResource(id = R.string.hub_content_power_des1))
                ExclamationText(text = stringResource(id = R.string.hub_content_power_des2))
                ExclamationText(text = stringResource(id = R.string.hub_content_power_des3))
            }
            PelneTroButtonDock(modifier = Modifier.constrainAs(buttonDock) {
                bottom.linkTo(parent.bottom, margin = spacing16)
            }) {
                PelneTroPrimaryButton(
                    text = stringResource(id = R.string.hub_disconnect_device_button),
                    onClick = onPrimaryClick
                )
            }

            // The dialog stays composed as long as showAlert is true. Its only handler, onConfirm,
            // runs onResetDisconnect, which clears hasLinkedLock and so removes the dialog.
            if (showAlert) {
                PelneTroAlertDialog(
                    title = stringResource(id = R.string.disconnect_hub_alert_title),
                    text = stringResource(id = R.string.disconnect_hub_alert_text),
                    rightButtonText = stringResource(id = R.string.disconnect_hub_alert_button),
                    onConfirm = onAlertConfirm
                )
            }
        }
    }
}

@Composable
private fun DisconnectTopBar(onBack: () -> Unit) {
    // The arrow calls onBack directly, without the isDisconnecting check in BackHandler.
    PelneTroTopBar(
        title = stringResource(id = R.string.hub_disconnect_device_title),
        navIcon = Icons.ARROW_LEFT.resId,
        onNavigation = onBack,
    )
}

@Composable
private fun ExclamationText(text: String) {
    // apply is used only as a scope for spacing16. Each call emits a spacer followed by an
    // icon-and-text row.
    MainTheme.dimens.apply {
        PelneTroVerticalSpacer24()
        Row(verticalAlignment = Alignment.CenterVertically) {
            BaseIcon(
                modifier = Modifier.padding(start = spacing16),
                icon = Icons.EXCLAMATION_CIRCLE,
                tint = Color.Black
            )
            PelneTroParagraphMediumText(
                modifier = Modifier.padding(horizontal = spacing16),
                text = text
            )
        }
    }
}

/**
 * Supplies only the required arguments and relies on the defaults for model, controller and
 * onBack.
 */
@Preview
@Composable
fun HubDisconnectDeviceScreenPreview() {
    HubDisconnectDeviceScreen(
        deviceId = "",
        backgroundColor = Color.White.toArgb(),
        onDisconnectWifiSuccess = {}
    )
}
