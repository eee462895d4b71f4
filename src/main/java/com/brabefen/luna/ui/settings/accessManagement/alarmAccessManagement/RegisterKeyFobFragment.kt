/*
 * Hosts a Compose screen that registers a key fob with an alarm, then runs a device test and moves
 * on to the key fob details screen. When the screen first appears, the alarm details request
 * starts, and its job is kept. Pressing the primary button waits for that job, then asks the
 * fragment-scoped adding view model to add the device. Once the add succeeds, the new key fob ID
 * is written into the user's alarm credentials. When the credentials flow reports a key fob
 * credential, the device test activity starts, and its result always leads to the details screen.
 */
package com.brabefen.luna.ui.settings.accessManagement.alarmAccessManagement

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.Scaffold
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.res.stringResource
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.navigation.fragment.findNavController
import com.brabefen.luna.R
import com.brabefen.luna.alarms.AlarmCmsContent.AlarmCmsLauncher
import com.brabefen.luna.alarms.AlarmCmsContent.CmsType
import com.brabefen.luna.alarms.data.dto.AddDeviceToAlarmRequest
import com.brabefen.luna.alarms.data.dto.AlarmCredentialType
import com.brabefen.luna.alarms.deviceSettings.BackHandler
import com.brabefen.luna.alarms.device_test.AlarmDeviceTestActivity
import com.brabefen.luna.alarms.devices.AlarmDeviceSetupDataViewModel
import com.brabefen.luna.alarms.devices.DigitalPersonalCodeViewModel
import com.brabefen.luna.alarms.model.KeyFob
import com.brabefen.luna.commons.model.AAEDeviceType
import com.brabefen.luna.ui.common.ProductImage
import com.brabefen.luna.ui.common.ProgressSpinnerModalDefaultText
import com.brabefen.luna.ui.devices.AddingDeviceToHouseViewModel
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.pelnetro.design.composables.PelneTroTopBar
import com.pelnetro.design.composables.PelneTroVerticalSpacer20
import com.pelnetro.design.composables.banner.PelneTroNegativeBanner
import com.pelnetro.design.composables.banner.PelneTroPositiveBanner
import com.pelnetro.design.composables.button.PelneTroDoubleButtonDock
import com.pelnetro.design.composables.button.PelneTroPrimaryButton
import com.pelnetro.design.composables.button.PelneTroTertiaryButton
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme
import dagger.hilt.android.AndroidEntryPoint
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/**
 * Passes its three view models and four callbacks into RegisterKeyFobScreen, so the composable
 * never touches the fragment, activity or navigation directly.
 */
@AndroidEntryPoint
class RegisterKeyFobFragment : Fragment() {

    /**
     * Scoped to the activity, so the setup data, hub, alarm IDs and user credential IDs are shared
     * with the other fragments of the same setup activity.
     */
    private val alarmSetupViewModel by activityViewModels<AlarmDeviceSetupDataViewModel>()

    /**
     * Scoped to this fragment, so each new instance of the screen starts from a fresh add-device
     * state.
     */
    private val addingDeviceViewModel: AddingDeviceToHouseViewModel by viewModels()

    /**
     * Scoped to the activity, so the credentials request that the screen fills in lives on the
     * same instance that other screens use.
     */
    private val digitalPersonalCodeViewModel by activityViewModels<DigitalPersonalCodeViewModel>()

    /**
     * Registered as a field initializer because result launchers must exist before the fragment is
     * created; the result code and data are ignored, so both a finished and a cancelled test lead
     * to the details screen.
     */
    private val deviceTestLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        navigateToKeyFobDetails()
    }

    /**
     * Set by the first composition to the job of the alarm details request; it stays null until
     * then, and in that case addKeyFobToHouse skips the wait.
     */
    private var alarmDetailsJob: Job? = null

    private fun launchDeviceTest() {
        // Builds the test intent from the shared setup data, using an empty image URL when no
        // product image is known.
        val intent = AlarmDeviceTestActivity.createIntent(
            requireContext(),
            alarmSetupViewModel.currentHub,
            alarmSetupViewModel.alarmSetupData.getID(),
            AAEDeviceType.KEYFOB,
            alarmSetupViewModel.deviceResources.mainImageUrls?.productImage.orEmpty(),
            false
        )

        deviceTestLauncher.launch(intent)
    }

    private fun launchTroubleshootingCms() {
        // Opens the pairing troubleshooting content for the serial being registered; the screen
        // wires this to its secondary button.
        AlarmCmsLauncher.launchCmsContent(
            requireContext(),
            alarmSetupViewModel.alarmSetupData.serial,
            CmsType.TROUBLESHOOTING_PAIRING,
        )
    }

    /**
     * Used as the back action, so back from this screen leaves the whole setup activity instead of
     * popping a fragment.
     */
    private fun finishActivity() {
        requireActivity().finish()
    }

    /**
     * Suspends in the caller's coroutine scope; the screen passes its alarm ID here even though
     * its callback calls the first argument houseId.
     */
    suspend fun addKeyFobToHouse(alarmId: String, requestBody: AddDeviceToAlarmRequest) {
        // Wait for the alarm details request to finish before adding the key fob
        alarmDetailsJob?.join()
        // The outcome arrives on the adding view model's viewState, not as a return value, and the
        // screen reacts to it there.
        addingDeviceViewModel.addDeviceToHouse(addDeviceToAlarmRequest = requestBody, alarmId = alarmId)
    }

    fun navigateToKeyFobDetails() {
        // Guards against a second navigate call when a test result arrives while the details
        // screen is already shown, which would otherwise fail or stack a duplicate.
        if (findNavController().currentDestination?.id != R.id.keyFobDetailsFragment) {
            findNavController().navigate(RegisterKeyFobFragmentDirections.actionRegisterKeyFobFragmentKeyFobDetailsFragment())
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)
        return ComposeView(requireContext()).apply {

            setContent {
                // The status bar color is read at composition and passed as deviceColor, so both
                // banners share the activity's status bar color.
                val statusBarColor = requireActivity().window.statusBarColor
                // Keyed on Unit, so the details request runs once when the content enters
                // composition and is not re-run on recomposition.
                LaunchedEffect(Unit) {
                    alarmDetailsJob = alarmSetupViewModel.getAlarmDetails(alarmSetupViewModel.alarmSetupData.alarmId)
                }

                RegisterKeyFobScreen(
                    alarmSetupViewModel,
                    addingDeviceViewModel,
                    digitalPersonalCodeViewModel,
                    statusBarColor,
                    ::finishActivity,
                    ::launchDeviceTest,
                    ::launchTroubleshootingCms,
                    ::addKeyFobToHouse
                )
            }
        }
    }
}

/**
 * Maps the adding view model's result states to spinner and banner flags and, on success, drives
 * the credentials update whose confirmation triggers onSetupComplete.
 */
@Composable
fun RegisterKeyFobScreen(
    alarmDeviceSetupDataViewModel: AlarmDeviceSetupDataViewModel,
    addingDeviceViewModel: AddingDeviceToHouseViewModel,
    viewModel: DigitalPersonalCodeViewModel,
    deviceColor: Int,
    onBackPressed: () -> Unit,
    onSetupComplete: () -> Unit,
    onCancelPressed: () -> Unit,
    addKeyFob: suspend (houseId: String, addDeviceToAlarmRequest: AddDeviceToAlarmRequest) -> Unit
) {
    // Starts as Processing, so neither branch with side effects runs before the view model emits.
    val viewState by addingDeviceViewModel.viewState.collectAsState(ViewModelResult.Processing.forEvent())
    val updateUserCredentialsViewState by viewModel.deleteUserCredentialsViewState.collectAsState()

    val scope = rememberCoroutineScope()

    // Computed once from the delete-credentials state as it stands at first composition; later
    // changes to that state do not reopen the positive banner.
    val personalCodeCaptured = remember {
        mutableStateOf((updateUserCredentialsViewState as? ViewModelResult.Success) != null)
    }
    val showErrorBanner = remember { mutableStateOf(false) }
    val showSpinner = remember { mutableStateOf(false) }

    val keyFobName = stringResource(id = 2132084268)

    // Failure clears the spinner and shows the error banner, Processing leaves the flags alone,
    // and Success writes the credentials.
    when (val state = viewState) {
        is ViewModelResult.Failure -> {
            // Keyed on the failure instance, so each new failure re-shows the banner, even after
            // the user has closed it.
            LaunchedEffect(key1 = state) {
                showSpinner.value = false
                showErrorBanner.value = true
            }
        }

        is ViewModelResult.Processing -> {
            // no-op
        }

        is ViewModelResult.Success -> {
            // The cast assumes the add request's success value is a KeyFob and throws if it is
            // another type.
            val keyFob = state.value as KeyFob

            // Keyed on Unit, so the credentials update runs once while the Success branch stays
            // composed, not on every recomposition.
            LaunchedEffect(key1 = Unit) {
                // Fills the shared JSON request with the credential type and key fob ID before the
                // update call, which reads it.
                viewModel.updateUserCredentialsRequest.addProperty(
                    "type",
                    AlarmCredentialType.KeyFob.value
                )
                viewModel.updateUserCredentialsRequest.addProperty(
                    "keyFobID",
                    keyFob.ID
                )
                viewModel.updateAlarmUserCredentials(
                    keyFob.alarmId,
                    alarmDeviceSetupDataViewModel.userCredentialsId
                )
                // Replaces the shared setup data with the returned key fob, so later screens see
                // the registered device.
                alarmDeviceSetupDataViewModel.updateAlarmSetupData(keyFob)
            }
        }
    }

    LaunchedEffect(key1 = Unit) {
        // collectLatest keeps listening for as long as the screen is composed; a response counts
        // as done only when one of its credentials has the key fob type, and a null response is
        // ignored.
        viewModel.credentialsUpdated.collectLatest { credentialsResponse ->
            if (credentialsResponse?.credentials?.any { it.type == AlarmCredentialType.KeyFob.value } == true) {
                // Here onSetupComplete is the fragment's device test launcher, so the test starts
                // only after the credential is confirmed.
                onSetupComplete()
            }
        }
    }

    BackHandler(onBack = onBackPressed)

    MainTheme {
        Surface {
            Box(Modifier.fillMaxSize()) {
                Scaffold(
                    topBar = {
                        PelneTroTopBar(
                            title = stringResource(id = 2132086600),
                            navIcon = Icons.ARROW_LEFT.resId,
                            onNavClick = onBackPressed
                        )
                    }
                ) {
                    Column(
                        modifier = Modifier
                            .padding(it)
                            .fillMaxSize()
                    ) {
                        LazyColumn(
                            modifier = Modifier
                                .weight(1f)
                        ) {
                            // The list is filled by populateItems from the shared setup data, and
                            // weight(1f) keeps the button dock pinned below it.
                            populateItems(alarmDeviceSetupDataViewModel, this)
                        }
                        PelneTroDoubleButtonDock(
                            primaryButton = {
                                PelneTroPrimaryButton(
                                    text = stringResource(id = 2132086600)
                                ) {
                                    // The spinner stays visible until a Failure clears it; on
                                    // success it stays up through the credentials update and the
                                    // device test launch.
                                    showSpinner.value = true
                                    scope.launch {
                                        // Reads the IDs when the button is pressed rather than at
                                        // composition, so any setup data updated in the meantime
                                        // is used.
                                        val alarmId =
                                            alarmDeviceSetupDataViewModel.alarmSetupData.alarmId
                                        val userSecurityAreaIds =
                                            alarmDeviceSetupDataViewModel.userSecurityAreaIds
                                        val deviceId =
                                            alarmDeviceSetupDataViewModel.alarmSetupData.serial
                                        val deviceName =
                                            addingDeviceViewModel.keyFobDeviceName(keyFobName)
                                        // The third field of the request is an empty string, and
                                        // deviceName comes from the view model based on the
                                        // localized key fob name.
                                        addKeyFob(
                                            alarmId,
                                            AddDeviceToAlarmRequest(
                                                userSecurityAreaIds, deviceId
                                                , "",
                                                deviceName
                                            )
                                        )
                                    }
                                }
                            },
                            secondaryButton = {
                                PelneTroTertiaryButton(
                                    text = stringResource(id = 2132084958),
                                    onClick = onCancelPressed
                                )
                            }
                        )
                    }
                }
                // Closing the banner sets the flag to false; nothing here sets it back to true.
                PelneTroPositiveBanner(
                    title = stringResource(id = 2132087304),
                    showBanner = personalCodeCaptured.value,
                    onVisibleChange = { personalCodeCaptured.value = it },
                    backgroundColor = Color(deviceColor),
                    showCloseButton = true
                )
                PelneTroNegativeBanner(
                    title = stringResource(id = 2132084278),
                    description = stringResource(id = 2132086469),
                    showBanner = showErrorBanner.value,
                    onVisibleChange = { showErrorBanner.value = it },
                    backgroundColor = Color(deviceColor),
                    showCloseButton = true,
                    showIcon = true
                )

                // Drawn last inside the Box, so it sits on top of the scaffold and both banners.
                if (showSpinner.value) {
                    ProgressSpinnerModalDefaultText()
                }
            }
        }
    }
}

/**
 * Adds three list items in order: the product image with a spacer, the title and the description.
 */
private fun populateItems(
    viewModel: AlarmDeviceSetupDataViewModel,
    scope: LazyListScope
) {
    scope.item {
        // With no known product image URL, an empty string is passed.
        ProductImage(imageUrl = viewModel.deviceResources.mainImageUrls?.productImage.orEmpty())
        PelneTroVerticalSpacer20()
    }
    scope.item {
        Text(text = stringResource(id = R.string.register_key_fob_title))
    }
    scope.item {
        Text(text = stringResource(id = R.string.register_key_fob_description))
    }
}
