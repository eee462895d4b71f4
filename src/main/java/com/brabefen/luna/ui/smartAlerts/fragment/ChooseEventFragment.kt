package com.brabefen.luna.ui.smartAlerts.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import com.brabefen.luna.model.User
import com.brabefen.luna.model.schedule.SmartAlert
import com.brabefen.luna.ui.smartAlerts.viewmodel.NewSmartAlertViewModel

/**
 * The events a new smart alert of the lock can tell of: anyone or one of the house's users
 * operating it, or one of the lock's events. A tap hands the alert to the activity's view model.
 */
class ChooseEventFragment : Fragment() {

    private val viewModel: NewSmartAlertViewModel by activityViewModels()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val deviceId = requireArguments().getString(ARG_DEVICE_ID)
        val house = User.currentUser()?.houses?.firstOrNull { it.locksMap.containsKey(deviceId) }
        val alerts = listOf(SmartAlert(deviceID = deviceId, userID = SmartAlert.ANY_USER)) +
            house?.allUsers.orEmpty().keys.map { SmartAlert(deviceID = deviceId, userID = it) } +
            SmartAlert.EVENTS.map { SmartAlert(deviceID = deviceId, alertType = SmartAlert.TYPE_EVENT, event = it) }
        return ListView(requireContext()).apply {
            adapter = ArrayAdapter(requireContext(), android.R.layout.simple_list_item_1, alerts.map { it.getAlertText(requireContext()) })
            setOnItemClickListener { _, _, position, _ -> viewModel.publishSmartAlert(alerts[position]) }
        }
    }

    companion object {
        private const val ARG_DEVICE_ID = "deviceID"

        @JvmStatic
        fun getInstance(deviceId: String?): ChooseEventFragment = ChooseEventFragment().apply {
            arguments = Bundle().apply { putString(ARG_DEVICE_ID, deviceId) }
        }
    }
}
