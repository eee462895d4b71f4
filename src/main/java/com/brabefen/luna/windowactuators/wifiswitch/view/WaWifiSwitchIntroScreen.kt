/*
 * Compose screen for the start of the Wi-Fi switch setup: it shows an instruction text containing
 * the Wi-Fi name and two buttons, and both buttons ask the view model to check permissions, with
 * the secondary one passing true. The screen collects the model's view state, and each Success
 * value goes through applyViewState. That function either navigates to "WIFI_LIST" or "WIFI_NAME",
 * calls the settings callback, or raises a permission dialog. Confirming the dialog launches a
 * multi-permission request whose results go back to the model. Permissions are checked once on
 * entering composition, and the model is reset when the screen leaves it.
 */
package com.brabefen.luna.windowactuators.wifiswitch.view

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Scaffold
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.constraintlayout.compose.ConstraintLayout
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import androidx.navigation.compose.rememberNavController
import com.brabefen.luna.R
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.brabefen.luna.windowactuators.wifiswitch.viewmodel.WaWifiSwitchViewModel
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.composables.PelneTroTopBar
import com.pelnetro.design.composables.button.PelneTroDoubleButtonDock
import com.pelnetro.design.composables.button.PelneTroPrimaryButton
import com.pelnetro.design.composables.button.PelneTroSecondaryButton
import com.pelnetro.design.composables.dialog.PelneTroAlertDialog
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme
import com.pelnetro.design.theme.dimens
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * A single logger shared by the composable and its private helpers.
 */
private val log: Logger = LoggerFactory.getLogger("WaWifiSwitchIntroScreen")

@Composable
fun WaWifiSwitchIntroScreen(
    model: WaWifiSwitchViewModel = viewModel(),
    controller: NavController = rememberNavController(),
    onTopAction: () -> Unit = {},
    onOpenSettings: () -> Unit = {},
    wifiName: String = ""
) {
    // Turns the model's stream into Compose State, so reading state.value below makes this
    // composable and the keyed effect react to each new value.
    val state = model.viewState.collectAsState()
    // The plain remember keeps the dialog flag across recompositions but not across a
    // configuration change.
    val showPermissionDialog = remember { mutableStateOf(false) }
    // The launcher is registered during composition. Its callback gets a map from permission name
    // to granted flag and passes it unchanged to the model.
    val requestPermissionLauncher = rememberLauncherForActivityResult(contract = ActivityResultContracts.RequestMultiplePermissions()) { results ->
        model.registerForActivityResult(results)
    }

    // Intercepts system back so it behaves the same as the top bar's arrow icon.
    BackHandler {
        handleBack(controller)
    }
    // Keyed on Unit, so the initial permission check runs once per entry into composition, not on
    // every recomposition.
    LaunchedEffect(Unit) {
        model.checkPermissions()
    }
    // React to each new view model result
    LaunchedEffect(state.value) {
        // The effect restarts only when the key changes by equality, so a value equal to the
        // previous one does not repeat its navigation or dialog.
        when (val result = state.value) {
            is ViewModelResult.Processing -> log.debug("Processing")
            is ViewModelResult.Success -> {
                // Only the Success payload drives UI actions; Processing and Failure are just
                // logged.
                applyViewState(
                    controller,
                    onOpenSettings,
                    showPermissionDialog,
                    result.value
                )
            }
            is ViewModelResult.Failure -> log.error("view model fail ${result.error}")
        }
    }

    MainTheme {
        Surface(modifier = Modifier.fillMaxSize()) {
            Scaffold(
                topBar = {
                    PelneTroTopBar(
                        title = stringResource(id = R.string.activity_string_wa_header),
                        onNavClick = { handleBack(controller) },
                        onTrailingClick = onTopAction,
                        leftIcon = Icons.ARROW_LEFT.resId,
                        rightIcon = Icons.XMARK.resId
                    )
                }
            ) {
                ConstraintLayout(
                    modifier = Modifier
                        .padding(it)
                        .fillMaxSize()
                ) {
                    // Destructuring createRefs gives one constraint reference for each of the two
                    // children.
                    val (text, buttons) = createRefs()

                    PelneTroParagraphMediumText(
                        modifier = Modifier
                            .padding(dimens().spacing16)
                            .constrainAs(ref = text) {
                                // Instructions are anchored to the top and the button dock to the
                                // bottom, so the space between them stays empty on tall screens.
                                top.linkTo(anchor = parent.top)
                            },
                        text = stringResource(
                            R.string.activity_string_wa_instructions_description_1, wifiName
                        )
                    )
                    PelneTroDoubleButtonDock(
                        modifier = Modifier
                            .constrainAs(ref = buttons) {
                                bottom.linkTo(anchor = parent.bottom)
                            },
                        primaryButton = {
                            PelneTroPrimaryButton(
                                text = stringResource(id = R.string.button_text_wa_connect_to_device),
                                onClick = {
                                    model.checkPermissionAndNextScreen()
                                }
                            )
                        },
                        secondaryButton = {
                            PelneTroSecondaryButton(
                                text = stringResource(id = R.string.button_text_wa_manual_enter_device_name),
                                onClick = {
                                    model.checkPermissionAndNextScreen(true)
                                }
                            )
                        }

                    )
                }
                // Both confirm and dismiss clear the flag first. Confirm then requests the
                // permission set declared on the view model, so the dialog cannot stay open behind
                // the system prompt.
                if (showPermissionDialog.value) {
                    PelneTroAlertDialog(
                        title = stringResource(id = R.string.wifi_request_permission_dialog_title),
                        message = stringResource(id = R.string.wifi_request_permission_dialog_message),
                        confirmButtonText = stringResource(id = R.string.wifi_request_permission_dialog_continue),
                        dismissButtonText = stringResource(id = R.string.wifi_request_permission_dialog_cancel),
                        onConfirm = {
                            showPermissionDialog.value = false
                            requestPermissionLauncher.launch(WaWifiSwitchViewModel.PERMISSIONS)
                        },
                        onDismiss = { showPermissionDialog.value = false }
                    )
                }
            }
        }
    }

    // onDispose runs once when this screen leaves composition, and it calls the model's reset.
    DisposableEffect(Unit) {
        onDispose {
            log.info("WaWifiSwitchIntroScreen leave composition")
            model.reset()
        }
    }
}

@Preview
@Composable
fun WaWifiSwitchIntroScreenPreview() {
    // Runs with every default: a default-scoped view model, a fresh NavController and an empty
    // Wi-Fi name in the text.
    WaWifiSwitchIntroScreen()
}

private fun applyViewState(
    controller: NavController,
    onOpenSettings: () -> Unit,
    showPermissionDialog: MutableState<Boolean>,
    state: WaWifiSwitchViewModel.ViewState
) {
    // Maps each state to one action; for example, HasPermissionManual leads to the "WIFI_NAME"
    // route. Any other state only writes a debug log.
    when (state) {
        is WaWifiSwitchViewModel.ViewState.NeedRequestPermission -> showPermissionDialog.value =
            true
        is WaWifiSwitchViewModel.ViewState.HasPermission -> controller.navigate("WIFI_LIST")
        is WaWifiSwitchViewModel.ViewState.HasPermissionManual -> controller.navigate("WIFI_NAME")
        is WaWifiSwitchViewModel.ViewState.OpenPermissionSetting -> onOpenSettings.invoke()
        else -> log.debug("Types that do not need to be processed")
    }
}

private fun handleBack(controller: NavController) {
    // The Boolean from popBackStack is ignored, so back does nothing visible when there is no
    // entry to pop.
    controller.popBackStack()
}
