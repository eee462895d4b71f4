/*
 * Lists the devices that stop arming in two groups and reports the user's choice through a
 * fragment result. newInstance packs the hub, the device-to-reason map and the area name/id pairs
 * into arguments. onCreateView unpacks them, splits the map and hosts BypassSensorsContent in a
 * ComposeView. Its cancel and confirm callbacks post null or the device id list under
 * BYPASS_SENSORS_REQUEST_KEY on the activity's FragmentManager, then pop this fragment.
 */
package com.brabefen.luna.alarms.armDisarm

import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ComposeView
import androidx.core.os.bundleOf
import com.brabefen.luna.alarms.model.AlarmDevice
import com.brabefen.luna.alarms.model.AlarmHub
import com.brabefen.luna.ui.BaseFragment
import java.util.ArrayList

class BypassSensorsFragment : BaseFragment() {

    lateinit var alarm: AlarmHub
    lateinit var devicesToBypass: Map<AlarmDevice, String>
    lateinit var areaNamesAndIds: List<Pair<String, String>>

    fun cancelBypass() {
        // Null under this key tells the listener that the user declined; the result is set before
        // the pop so it is held for that listener.
        requireActivity().supportFragmentManager.setFragmentResult("BYPASS_SENSORS_REQUEST_KEY", bundleOf(
            "INHIBITING_DEVICES_KEY" to null))
        requireActivity().supportFragmentManager.popBackStack()
    }

    fun confirmBypass() {
        // An empty map sends an empty list, not null, so it still reads as a confirm.
        val deviceIds = devicesToBypass.keys.map { it.id }
        requireActivity().supportFragmentManager.setFragmentResult("BYPASS_SENSORS_REQUEST_KEY", bundleOf(
            "INHIBITING_DEVICES_KEY" to deviceIds))
        requireActivity().supportFragmentManager.popBackStack()
    }

    @Suppress("UNCHECKED_CAST")
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)
        val bundle = requireArguments()
        // API 33 added the class-taking getters, and older versions use the untyped ones; a
        // missing or mismatched map or list becomes empty.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            alarm = bundle.getParcelable("ALARM_HUB", AlarmHub::class.java) as AlarmHub
            devicesToBypass = bundle.getSerializable("INHIBITING_DEVICES", HashMap::class.java) as? Map<AlarmDevice, String> ?: emptyMap()
            areaNamesAndIds = bundle.getSerializable("AREAS_TO_ARM", ArrayList::class.java) as? ArrayList<Pair<String, String>> ?: emptyList()
        } else {
            alarm = bundle.get("ALARM_HUB") as AlarmHub
            devicesToBypass = bundle.getSerializable("INHIBITING_DEVICES") as? Map<AlarmDevice, String> ?: emptyMap()
            areaNamesAndIds = bundle.getSerializable("AREAS_TO_ARM") as? List<Pair<String, String>> ?: emptyList()
        }

        val tamperedDevices = filterDevicesToBypass(devicesToBypass, areaNamesAndIds)
        // The tampered group is whatever filterDevicesToBypass returns and the open group is the
        // rest, e.g. {A: x, B: y} minus keys {A} leaves {B: y}.
        val openDevices = devicesToBypass - tamperedDevices.keys

        return ComposeView(requireContext()).apply {
            setContent {
                BypassSensorsContent(
                    onCancel = ::cancelBypass,
                    onConfirm = ::confirmBypass,
                    tamperedDevices = tamperedDevices,
                    openDevices = openDevices,
                    areaNamesAndIds = areaNamesAndIds,
                    totalAreas = alarm.areas.size
                )
            }
        }
    }

    companion object {
        const val BYPASS_SENSORS_FRAGMENT = "BYPASS_SENSORS_FRAGMENT"
        const val TAMPER_IS_OPEN = "TAMPER_IS_OPEN"
        const val DEVICE_INPUT_IS_OPEN = "DEVICE_INPUT_IS_OPEN"
        const val ENDPOINT_IN_RFSUPERVISORY = "ENDPOINT_IN_RFSUPERVISORY"

        fun newInstance(
            alarm: AlarmHub,
            inhibitingDevices: HashMap<AlarmDevice, String>,
            areaNamesAndIds: List<Pair<String, String>>
        ): BypassSensorsFragment = BypassSensorsFragment().apply {
            arguments = Bundle().apply {
                putParcelable("ALARM_HUB", alarm)
                putSerializable("INHIBITING_DEVICES", inhibitingDevices)
                // Copied into an ArrayList because putSerializable takes a Serializable and a
                // plain List type is not one.
                putSerializable("AREAS_TO_ARM", ArrayList(areaNamesAndIds))
            }
        }
    }
}
