/*
 * Shows a page for unpairing an alarm device and connects it to the settings view model that the
 * fragment shares with its activity. The fragment collects the current device, its resources and
 * the delete state, and passes them with callbacks into DisconnectDeviceScreen. While a delete is
 * processing, the screen shows a spinner; otherwise it shows the product image, a label, and
 * Unpair and Cancel buttons. When Unpair is tapped with an empty user list, a confirmation dialog
 * opens, and confirming it starts deleteAlarmDevice. A true from deletedDeviceSuccessfully shows a
 * banner and makes back navigation return to the system settings destination.
 */
package com.brabefen.luna.alarms.deviceSettings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Scaffold
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.constraintlayout.compose.ConstraintLayout
import com.brabefen.luna.R
import com.brabefen.luna.alarms.data.dto.MessageResponse
import com.brabefen.luna.alarms.model.AlarmDevice
import com.brabefen.luna.ui.common.ProductImage
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.quabevan.network.model.HouseUser
import com.google.accompanist.systemuicontroller.rememberSystemUiController
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.composables.PelneTroProgressSpinner
import com.pelnetro.design.composables.PelneTroTopBar
import com.pelnetro.design.composables.banner.PelneTroNegativeBanner
import com.pelnetro.design.composables.button.PelneTroDoubleButtonDock
import com.pelnetro.design.composables.button.PelneTroPrimaryButton
import com.pelnetro.design.composables.button.PelneTroTertiaryButton
import com.pelnetro.design.composables.dialog.PelneTroAlertDialog
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.ComposeView
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.navigation.fragment.findNavController
import dagger.hilt.android.AndroidEntryPoint
import kotlinx.coroutines.flow.collectLatest

/**
 * Stateless apart from the dialog flag. The caller decides what result, users and isPrimaryEnabled
 * are, and receives every action through the lambdas.
 */
@Composable
fun DisconnectDeviceScreen(
    device: AlarmDevice,
    statusBarColor: Int,
    isEnabled: Boolean,
    onValueChanged: (Boolean) -> Unit,
    result: ViewModelResult<MessageResponse>,
    users: List<HouseUser>,
    isPrimaryEnabled: Boolean,
    onBack: () -> Unit,
    onConfirmDisconnect: (device: AlarmDevice) -> Unit,
    imageUrl: String,
    onTertiaryClick: () -> Unit,
    onPrimaryClick: () -> Unit,
) {
    val systemUiController = rememberSystemUiController()
    val scope = rememberCoroutineScope()

    // The dialog flag is remembered only for this composition, so the dialog starts closed
    // whenever the screen is composed again from scratch.
    val (isDialogVisible, setDialogVisible) = remember { mutableStateOf(false) }

    // Every way out of the dialog closes it. Only onLeftClick goes on to pass the device to
    // onConfirmDisconnect, and it closes the dialog first so the dialog does not stay up while the
    // result changes.
    if (isDialogVisible) {
        PelneTroAlertDialog(
            title = stringResource(R.string.unpair_confirmation_heading),
            message = stringResource(R.string.unpair_confirmation_paragraph),
            primaryButtonText = stringResource(id = R.string.no),
            secondaryButtonText = stringResource(id = R.string.unpair),
            onPrimaryClick = { setDialogVisible(false) },
            onLeftClick = {
                setDialogVisible(false)
                onConfirmDisconnect(device)
            },
            onDismissRequest = { setDialogVisible(false) }
        )
    }

    MainTheme {
        Surface {
            Box(
                contentAlignment = Alignment.TopStart
            ) {
                Scaffold(
                    content = { paddingValues ->

                        when(result){
                            is ViewModelResult.Processing -> {
                                // Any Processing result replaces the whole form with a centred
                                // spinner, so the buttons cannot be tapped while a delete runs.
                                Column(
                                    modifier = Modifier
                                        .padding(paddingValues)
                                        .fillMaxSize(),
                                    verticalArrangement = Arrangement.Center,
                                    horizontalAlignment = Alignment.CenterHorizontally
                                ){
                                    PelneTroProgressSpinner(
                                        description = stringResource(R.string.loading)
                                    )
                                }
                            }
                            else -> {
                                // Every other result, including Success and Failure, shows the
                                // form. This is how the caller keeps the form visible before any
                                // delete is asked.
                                ConstraintLayout(
                                    modifier = Modifier
                                        .padding(paddingValues)
                                        .fillMaxSize(),
                                ) {
                                    // The label is pinned below the image and the button dock to
                                    // the parent's bottom, so the space between them stays empty
                                    // on tall screens.
                                    val (deviceImage, disconnectText, buttons) = createRefs()

                                    ProductImage(
                                        modifier = Modifier.constrainAs(deviceImage){
                                            top.linkTo(parent.top)
                                        },
                                        imageUrl = imageUrl,
                                    )

                                    PelneTroParagraphMediumText(
                                        modifier = Modifier
                                            .padding(MainTheme.dimens.spacing16)
                                            .constrainAs(disconnectText){
                                                top.linkTo(deviceImage.bottom)
                                            },
                                        text = stringResource(R.string.disconnect_device_label)
                                    )

                                    PelneTroDoubleButtonDock(
                                        modifier = Modifier.constrainAs(buttons) {
                                            bottom.linkTo(parent.bottom)
                                        },
                                        primaryButton = {
                                            PelneTroPrimaryButton(
                                                text = stringResource(R.string.unpair),
                                                enabled = isPrimaryEnabled,
                                                onClick = {
                                                    if (users.isEmpty()) {
                                                        // With no users the tap only opens the confirmation
                                                        // dialog. The delete starts later, from the dialog.
                                                        setDialogVisible(true)
                                                    } else {
                                                        // With users present the tap skips the dialog and
                                                        // calls the caller's action directly.
                                                        onPrimaryClick()
                                                    }
                                                }
                                            )
                                        },
                                        secondaryButton = {
                                            PelneTroTertiaryButton(
                                                text = stringResource(R.string.cancel),
                                                onClick = onTertiaryClick
                                            )
                                        }
                                    )
                                }
                            }
                        }


                    },
                    topBar = {
                        PelneTroTopBar(
                            title = stringResource(R.string.disconnect_your_masthead_product),
                            leftIcon = Icons.ARROW_LEFT.resId,
                            onBackClick = onBack,
                        )
                    }
                )
                // Drawn after the Scaffold inside the same Box, so it sits on top of the page at
                // the top-start corner. It is given the saved status bar colour, and its dismiss
                // passes the new visibility straight back to the caller.
                PelneTroNegativeBanner(
                    message = stringResource(R.string.disconnected_sucessfully),
                    isVisible = isEnabled,
                    statusBarColor = Color(statusBarColor),
                    showIcon = true,
                    showCloseButton = true,
                    onDismiss = onValueChanged,
                )
            }
        }
    }

    // Hide the banner first, then restore the status bar color after a short delay
    BackHandler(isEnabled) {
        // The coroutine is started from rememberCoroutineScope so the 300 ms delay can run after
        // the back press has been handled.
        scope.launch {
            onValueChanged(false)
            delay(300L)
            systemUiController.setStatusBarColor(Color(statusBarColor))
        }
    }
}

/**
 * Unpairs the current device from the hub. Once it is gone the page says so; leaving it then goes back to the
 * system settings, since the device's own settings page is gone with it.
 */
@AndroidEntryPoint
class DisconnectDeviceFragment : Fragment() {

    /**
     * Scoped to the activity, so the device, its resources and the delete state are the ones the
     * other device settings pages already use.
     */
    private val viewModel: AlarmDeviceSettingsViewModel by activityViewModels()

    /**
     * Set once a successful delete is reported, and never cleared. It decides where goBack returns
     * to and whether the fragment's back handler is active.
     */
    private var disconnected = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)
        // Read once before the content is set, so the banner and the back handler can restore the
        // colour the window had before the page changed it.
        val statusBarColor = requireActivity().window.statusBarColor
        return ComposeView(requireContext()).apply {
            setContent {
                val device by viewModel.currentDevice.collectAsState()
                val resources by viewModel.deviceResources.collectAsState()
                val result by viewModel.deleteDeviceProcessingState.collectAsState()
                // Passed to the screen as isEnabled, so it controls both the banner and the
                // screen's own back handler.
                var bannerVisible by remember { mutableStateOf(false) }
                // The delete's state reads Processing until a delete is asked: until then the page shows its form.
                var deleteAsked by remember { mutableStateOf(false) }
                // Marks the delete as asked before starting it, so the next delete state the
                // screen sees is the view model's real one.
                val disconnect = { toDisconnect: AlarmDevice ->
                    deleteAsked = true
                    viewModel.deleteAlarmDevice(toDisconnect)
                }
                // Keyed on Unit, so the view model's success flow is collected once for as long as
                // this content stays composed. A false value changes nothing.
                LaunchedEffect(Unit) {
                    viewModel.deletedDeviceSuccessfully.collectLatest {
                        if (it) {
                            disconnected = true
                            bannerVisible = true
                        }
                    }
                }
                // Composed before the screen's own handler, so while the banner shows, that later
                // handler takes the back press and hides the banner. After the banner is gone,
                // back comes here.
                BackHandler(disconnected) { goBack() }
                // Until a delete is asked, a Failure is passed in place of the state so the form
                // shows. Once asked, Processing shows the spinner, and Success shows the form
                // again with Unpair disabled, so one device cannot be unpaired twice from this
                // page.
                DisconnectDeviceScreen(
                    device = device,
                    statusBarColor = statusBarColor,
                    isEnabled = bannerVisible,
                    onValueChanged = { bannerVisible = it },
                    result = if (deleteAsked) result else ViewModelResult.Failure.forEvent("No disconnect asked yet"),
                    users = emptyList(),
                    isPrimaryEnabled = !(deleteAsked && result is ViewModelResult.Success),
                    onBack = ::goBack,
                    onConfirmDisconnect = disconnect,
                    imageUrl = resources.mainImageUrls?.productImage ?: "",
                    onTertiaryClick = ::goBack,
                    onPrimaryClick = { disconnect(device) },
                )
            }
        }
    }

    /**
     * Used by the top bar arrow, by Cancel and by the back handler, so all three leave the page
     * the same way.
     */
    private fun goBack() {
        if (disconnected) {
            // The false argument keeps the system settings destination itself on the stack and
            // removes every page above it, including this one and the deleted device's settings.
            findNavController().popBackStack(R.id.alarmDeviceSettings_systemSettings, false)
        } else {
            findNavController().popBackStack()
        }
    }
}
