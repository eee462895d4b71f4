package com.brabefen.luna.alarms.common

import androidx.fragment.app.Fragment
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.res.stringResource
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.navigation.fragment.findNavController
import com.brabefen.luna.alarms.AlarmCmsContent.AlarmCmsLauncher
import com.brabefen.luna.alarms.AlarmCmsContent.CmsType
import com.brabefen.luna.alarms.devices.AlarmDeviceSetupDataViewModel
import com.brabefen.luna.commons.model.AAEDeviceType
import com.brabefen.luna.model.deviceResourceModel.DeviceResourcesResponse
import com.brabefen.luna.ui.common.ErrorScreen
import com.brabefen.luna.ui.setup.reskin.SerialNumberCollectorUtil
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import dagger.hilt.android.AndroidEntryPoint

@AndroidEntryPoint
class DeviceSetupInitFragment : Fragment() {

    val deviceSetupInitViewModel: DeviceSetupInitViewModel by viewModels()
    /**
     * Activity-scoped so setup data is shared with other fragments in the same activity. The view
     * model above is scoped to this fragment only.
     */
    private val alarmSetupDataViewModel: AlarmDeviceSetupDataViewModel by activityViewModels()
    lateinit var serialNumber: String

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)
        return ComposeView(requireActivity()).apply {
            setContent {
                val fromKeyFobSetup: Boolean by alarmSetupDataViewModel.fromKeyFobSetup.collectAsState()
                // Shows Processing until the flow emits its first value.
                val deviceResourceViewModel by
                    deviceSetupInitViewModel.deviceResourcesViewState.collectAsState(
                        ViewModelResult.Processing.forEvent()
                    )
                val deviceSetupState by deviceSetupInitViewModel.deviceSetupViewState.collectAsState(
                    ViewModelResult.Processing.forEvent())

                // Reassigned on every recomposition. The callbacks read this lateinit field, so
                // calling them before the first composition throws
                // UninitializedPropertyAccessException.
                serialNumber = alarmSetupDataViewModel.alarmSetupData.serial

                // The Unit key runs the fetch once when this content enters composition.
                // Recompositions, including a changed serial, do not fetch again.
                LaunchedEffect(Unit) {
                    deviceSetupInitViewModel.getDeviceResourcesBySerialNumber(serialNumber)
                }

                when {
                    // The serial is a key fob but the flow did not come from key fob setup. When
                    // both agree, the normal resources screen is shown.
                    SerialNumberCollectorUtil.isKeyfob(serialNumber) && !fromKeyFobSetup ->
                        ErrorScreen(
                            title = stringResource(id = R.string.device_setup_devices_error_title),
                            subtitle = stringResource(id = R.string.device_setup_init_keyfob_wrong_direct_entry_body),
                            showRetry = true,
                            onRetry = ::closeSetup)

                    // The reverse mismatch: key fob setup was entered but the scanned serial is
                    // not a key fob.
                    !SerialNumberCollectorUtil.isKeyfob(serialNumber) && fromKeyFobSetup -> {
                        ErrorScreen(
                            title = stringResource(R.string.device_setup_devices_error_title),
                            subtitle = stringResource(R.string.device_setup_init_keyfob_wrong_scan_body),
                            message = stringResource(R.string.device_setup_init_keyfob_wrong_scan_title),
                            description = stringResource(id = R.string.scan_barcode_again),
                            onMessageClick = ::returnFromBarcodeScanner,
                            onTertiaryButton = ::closeSetup,
                        )
                    }

                    else -> DeviceResourcesScreen(
                        serialNumber = serialNumber,
                        viewModelResources = deviceResourceViewModel,
                        deviceSetupState = deviceSetupState,
                        onShowDeviceResources = ::onDeviceResourcesFound,
                        onShowRegisterKeyFob = ::onNoop,
                        onOpenProductSupport = ::openProductSupport,
                        onFinishActivity = ::finishActivity,
                        onCancel = ::closeSetup,
                        onCheckDeviceExists = ::onDeviceExistResponse
                    )
                }
            }
        }
    }

    private fun openProductSupport() {
        AlarmCmsLauncher.launchCmsContent(
            requireContext(),
            serialNumber = alarmSetupDataViewModel.alarmSetupData.serial,
            CmsType.PRODUCT_SUPPORT
        )
    }

    fun returnFromBarcodeScanner(){
        // The flag goes into the activity-scoped view model before popping, so it is already set
        // when the previous destination resumes.
        alarmSetupDataViewModel.updateAutoNavigateToBarcodeScanner(true)
        findNavController().popBackStack()
    }

    private fun finishActivity() {
        requireActivity().finish()
    }

    private fun closeSetup() {
        requireActivity().finish()
    }

    fun onDeviceResourcesFound(deviceResources: DeviceResourcesResponse) {
        alarmSetupDataViewModel.setDeviceResources(deviceResources)
    }

    fun onDeviceExistResponse(deviceExist: Boolean) {
        if (deviceExist) {
            findNavController().navigate(
                DeviceSetupInitFragmentDirections.actionDeviceSetupInitToAlarmDeviceAlreadySetup()
            )
        } else {
            // Preserve alarmId across setEmptyAlarmDevice
            val alId = alarmSetupDataViewModel.alarmSetupData.alarmId
            alarmSetupDataViewModel.setEmptyAlarmDevice(
                serialNumber = alarmSetupDataViewModel.alarmSetupData.serial
            )
            alarmSetupDataViewModel.alarmSetupData.alarmId = alId

            // This reads deviceType after setEmptyAlarmDevice, so it sees whatever that reset left
            // in alarmSetupData.
            if (alarmSetupDataViewModel.alarmSetupData.deviceType == AAEDeviceType.KEYFOB) {
                findNavController().navigate(
                    DeviceSetupInitFragmentDirections.actionDeviceSetupInitialStateToRegisterKeyFobFragment()
                )
            } else {
                findNavController().navigate(
                    DeviceSetupInitFragmentDirections.actionDeviceSetupInitToDeviceIntro()
                )
            }
        }
    }

    /**
     * Passed as onShowRegisterKeyFob, so that callback does nothing on this screen.
     */
    fun onNoop() {}
}
