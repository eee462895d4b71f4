package com.brabefen.luna.ui.settings.accessManagement.alarmAccessManagement

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.ComposeView
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.navigation.fragment.findNavController
import com.brabefen.luna.R
import com.brabefen.luna.alarms.AlarmCmsContent.AlarmCmsLauncher
import com.brabefen.luna.alarms.AlarmCmsContent.CmsType
import com.brabefen.luna.alarms.data.dto.AddDeviceToAlarmRequest
import com.brabefen.luna.alarms.device_test.AlarmDeviceTestActivity
import com.brabefen.luna.alarms.devices.AlarmDeviceSetupDataViewModel
import com.brabefen.luna.alarms.devices.DigitalPersonalCodeViewModel
import com.brabefen.luna.commons.model.AAEDeviceType
import com.brabefen.luna.ui.devices.AddingDeviceToHouseViewModel
import dagger.hilt.android.AndroidEntryPoint
import kotlinx.coroutines.Job

@AndroidEntryPoint
class RegisterKeyFobFragment : Hilt_RegisterKeyFobFragment() {

    /**
     * Activity-scoped, so setup data is shared with the activity's other fragments; the adding
     * view model below belongs to this fragment only.
     */
    private val alarmSetupViewModel by activityViewModels<AlarmDeviceSetupDataViewModel>()

    private val addingDeviceViewModel: AddingDeviceToHouseViewModel by viewModels()

    private val digitalPersonalCodeViewModel by activityViewModels<DigitalPersonalCodeViewModel>()

    /**
     * Registered at construction, because registration must happen before the fragment is started.
     * Every return from the test screen goes to the details, whatever the result code.
     */
    private val deviceTestLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        navigateToKeyFobDetails()
    }

    private var alarmDetailsJob: Job? = null

    private fun launchDeviceTest() {
        val intent = AlarmDeviceTestActivity.createIntent(
            requireContext(),
            alarmSetupViewModel.currentHub,
            alarmSetupViewModel.alarmSetupData.ID,
            AAEDeviceType.KEYFOB,
            alarmSetupViewModel.deviceResources.mainImageUrls?.productImage.orEmpty(),
            false
        )

        deviceTestLauncher.launch(intent)
    }

    private fun launchTroubleshootingCms() {
        AlarmCmsLauncher.launchCmsContent(
            requireContext(),
            alarmSetupViewModel.alarmSetupData.serial,
            CmsType.TROUBLESHOOTING_PAIRING,
        )
    }

    private fun finishActivity() {
        requireActivity().finish()
    }

    /**
     * If the details request hasn't been started yet, the job is null and the device is added
     * without waiting.
     */
    suspend fun addKeyFobToHouse(alarmId: String, requestBody: AddDeviceToAlarmRequest) {
        // Wait for the alarm details request to finish before adding the key fob
        alarmDetailsJob?.join()
        addingDeviceViewModel.addDeviceToHouse(addDeviceToAlarmRequest = requestBody, alarmSystemId = alarmId)
    }

    fun navigateToKeyFobDetails() {
        // Navigating with an action that doesn't start at the current destination throws, so skip
        // it when the result callback fires while the details screen is already showing.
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
                val statusBarColor = requireActivity().window.statusBarColor
                // The Unit key runs this once per composition, not on recomposition. A recreated
                // view starts a new details request and replaces the job.
                LaunchedEffect(Unit) {
                    alarmDetailsJob = alarmSetupViewModel.getAlarmDetails(alarmSetupViewModel.alarmSetupData.alarmId)
                }

                RegisterKeyFobScreen(
                    alarmSetupViewModel,
                    addingDeviceViewModel,
                    digitalPersonalCodeViewModel,
                    statusBarColor,
                    ::launchDeviceTest,
                    ::finishActivity,
                    ::launchTroubleshootingCms,
                    ::addKeyFobToHouse
                )
            }
        }
    }
}
