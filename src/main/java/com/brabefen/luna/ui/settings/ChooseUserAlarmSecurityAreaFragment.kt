package com.brabefen.luna.ui.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.platform.ComposeView
import androidx.fragment.app.activityViewModels
import com.brabefen.luna.alarms.devices.ChooseSecurityAreaViewModel
import com.brabefen.luna.ui.settings.accessManagement.invitations.InvitationsViewModel
import dagger.hilt.android.AndroidEntryPoint

@AndroidEntryPoint
class ChooseUserAlarmSecurityAreaFragment : Hilt_ChooseUserAlarmSecurityAreaFragment() {

    /**
     * Activity-scoped, so the selected area outlives this fragment and is shared with other
     * fragments of the same activity.
     */
    val viewModel: ChooseSecurityAreaViewModel by activityViewModels()
    private val invitationsViewModel: InvitationsViewModel by activityViewModels()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)

        return ComposeView(requireActivity()).apply {
            setContent {
                // Throws unless the fragment was built through newInstance, which stores the id.
                val alarmId = arguments?.getString(ALARM_ID_ARG) ?: throw IllegalStateException("AlarmId is not provided!")

                val viewState = viewModel.viewState.collectAsState()

                // Keyed on Unit, this load runs once when the content enters composition, not on
                // each recomposition.
                LaunchedEffect(Unit) {
                    viewModel.getSecurityAreas(alarmId)
                }

                ChooseSecurityArea(
                    viewState.value,
                    viewModel.selectedSecurityArea,
                    onSelect = {
                        viewModel.updateSelectedSecurityArea(it)
                        invitationsViewModel.setSelectedAlarmSecurityArea(it)
                    },
                ) {
                    // Reloads the areas for the same alarm id.
                    viewModel.getSecurityAreas(alarmId)
                }
            }
        }
    }

    companion object {
        private const val ALARM_ID_ARG = "AlarmId"

        @JvmStatic
        fun newInstance(alarmId: String): ChooseUserAlarmSecurityAreaFragment {
            val fragment = ChooseUserAlarmSecurityAreaFragment()
            val args = Bundle()
            args.putString(ALARM_ID_ARG, alarmId)
            fragment.arguments = args
            return fragment
        }
    }
}
