/*
 * Shows one level of device options for a key and, on a tap, either finishes the activity with a
 * setup intent or pushes the next level. getInstance stores the key in the arguments, onCreate
 * reads it back, and onCreateView observes getDevicePickerData for that key. Each Success refills
 * the adapter. The adapter calls onDeviceSelected, which treats an option with a non-empty
 * universalDeviceID as a final choice; any other option's destination is the key of the next
 * level.
 */
package com.brabefen.luna.ui.firstRun.onboarding.newDevicePicker

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import com.brabefen.luna.R
import com.brabefen.luna.analytics.setupDeviceFlow.SetupDeviceFlowAnalytic
import com.brabefen.luna.analytics.setupDeviceFlow.model.SetupDeviceFlowAttributeValue
import com.brabefen.luna.constants.UniversalDeviceId
import com.brabefen.luna.databinding.FragmentDevicePickerBinding
import com.brabefen.luna.model.capability.CapabilitiesInput
import com.brabefen.luna.model.devicePicker.DevicePickerOptionsModel
import com.brabefen.luna.ui.BaseFragment
import com.brabefen.luna.ui.setup.issNewDeviceSetup.ISSNewDeviceSetupActivity
import com.brabefen.luna.utils.AuResult
import dagger.hilt.android.AndroidEntryPoint

@AndroidEntryPoint
class DevicePickerFragment : BaseFragment(), DevicePickerSelectionListener {

    companion object {
        const val KEY: String = "DevicePickerFragment::key"

        fun getInstance(key: String?): DevicePickerFragment {
            val fragment = DevicePickerFragment()
            // The capacity of 3 is only a size hint; one entry is stored.
            val bundle = Bundle(3)
            bundle.putString(KEY, key)
            fragment.arguments = bundle
            return fragment
        }
    }

    /**
     * Stays null when no arguments were set, and is passed on as null to getDevicePickerData.
     */
    private var pickerKey: String? = null
    lateinit var recyclerView: RecyclerView
    lateinit var adapter: DevicePickerSelectionAdapter
    lateinit var onboardNewDeviceViewModel: OnboardNewDeviceViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Fragment arguments are restored on recreation, so the key survives a configuration
        // change.
        arguments?.let { pickerKey = it.getString(KEY) }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        super.onCreateView(inflater, container, savedInstanceState)
        val binding = FragmentDevicePickerBinding.inflate(inflater, container, false)
        recyclerView = binding.devicePickerRecyclerView
        // Scoped to requireActivity(), so this is the activity's ViewModel and the titles set
        // below are shared with it.
        onboardNewDeviceViewModel = ViewModelProviders.of(requireActivity(), OnboardNewDeviceViewModelFactory()).get(
            OnboardNewDeviceViewModel::class.java
        )
        adapter = DevicePickerSelectionAdapter(requireContext(), this)
        recyclerView.adapter = adapter
        // Tied to the view lifecycle, so a level replaced onto the back stack stops observing and
        // observes again when its view is rebuilt on return.
        onboardNewDeviceViewModel.getDevicePickerData(pickerKey).observe(viewLifecycleOwner) {
            when (it) {
                is AuResult.Success -> {
                    // Title and subtitle are both set to the key itself.
                    onboardNewDeviceViewModel.devicePickerTitle = pickerKey
                    onboardNewDeviceViewModel.devicePickerSubTitle = pickerKey
                    adapter.deviceList.clear()
                    // Success must carry non-null options, because !! throws on null.
                    adapter.deviceList.addAll(it.value.options!!)
                    // The whole list is swapped, so the full data set is refreshed.
                    adapter.notifyDataSetChanged()
                }

                is AuResult.Failure -> {
                    // todo: Handle this
                }
            }
        }
        return binding.root
    }

    override fun onDeviceSelected(devicePickerDataModel: DevicePickerOptionsModel) {
        // A non-empty universal ID marks a final choice; null or empty means the option leads to
        // another level.
        val universalID = devicePickerDataModel.universalDeviceID
        if (!universalID.isNullOrEmpty()) {
            val deviceSetupType = devicePickerDataModel.deviceSetupType

            // The ViewModel derives the onboarding type from the universal ID, and the setup type
            // and ID travel in the capabilities input.
            val intent = ISSNewDeviceSetupActivity.createIntent(
                activity = requireContext(),
                onboardingType = onboardNewDeviceViewModel.getOnboardingType(universalID),
                capabilitiesInput = CapabilitiesInput(
                    deviceSetupType = deviceSetupType,
                    universalDeviceID = universalID
                )
            )

            // The setup way is recorded before the activity finishes.
            SetupDeviceFlowAnalytic.setSetupWay(SetupDeviceFlowAttributeValue.DEVICE_PICKER)

            if (universalID == UniversalDeviceId.M5MODULE.value) {
                requireActivity().setResult(DevicePickerActivity.DEVICE_PICKER_RESULT_CODE_FINISH, intent)
            } else {
                requireActivity().setResult(DevicePickerActivity.DEVICE_PICKER_RESULT_CODE, intent)
            }
            // Finishing delivers the code and intent set just above to whoever launched the
            // activity.
            requireActivity().finish()
        } else {
            // A null destination yields a fragment with a null key.
            val nextFragment = getInstance(devicePickerDataModel.destination)

            // The back stack entry makes Back return to the previous level instead of leaving the
            // picker.
            val transaction = requireActivity().supportFragmentManager
                .beginTransaction().addToBackStack(null)
            transaction.replace(R.id.device_picker_container, nextFragment).commit()
        }
    }
}
