package com.brabefen.luna.ui.settings.accessManagement.alarmAccessManagement

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.navigation.fragment.findNavController
import com.brabefen.luna.R
import com.brabefen.luna.alarms.devices.AlarmDeviceSetupDataViewModel
import com.brabefen.luna.ui.setup.reskin.AddDeviceActivityReskinned
import com.brabefen.luna.ui.setup.reskin.SetupMode
import dagger.hilt.android.AndroidEntryPoint

/**
 * The first step of a key fob's registration for an alarm user: the setup is given the user's credential and areas,
 * the fob's serial number is scanned, and the device's setup goes on from its first step. A scan left without a
 * serial number ends the flow; the first step's "scan again" comes back here and scans anew.
 */
@AndroidEntryPoint
class KeyFobSetupFragment : Fragment() {

    private val alarmSetupViewModel by activityViewModels<AlarmDeviceSetupDataViewModel>()

    private var scanned = false

    private val scanLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val serialNumber = result.data?.getStringExtra("SERIAL_NUMBER_KEY")
        if (result.resultCode != Activity.RESULT_OK || serialNumber == null) {
            requireActivity().finish()
        } else {
            alarmSetupViewModel.setEmptyAlarmDevice(serialNumber)
            alarmSetupViewModel.alarmSetupData.alarmId = requireArguments().getString("alarmId").orEmpty()
            findNavController().navigate(R.id.action_keyFobSetupFragment_to_deviceSetupInitialState)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        alarmSetupViewModel.setUserCredentialsId(requireArguments().getString("credentialId").orEmpty())
        alarmSetupViewModel.setUserSecurityAreaIds(requireArguments().getStringArray("areaArm").orEmpty().toList())
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        View(requireContext())

    override fun onResume() {
        super.onResume()
        if (!scanned || alarmSetupViewModel.autoNavigateToBarcodeScanner.value) {
            scanned = true
            alarmSetupViewModel.updateAutoNavigateToBarcodeScanner(false)
            scanLauncher.launch(AddDeviceActivityReskinned.createIntent(requireContext(), SetupMode.FromKeyFobSetup))
        }
    }
}
