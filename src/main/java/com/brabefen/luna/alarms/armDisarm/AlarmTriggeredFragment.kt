/*
 * Shows a Compose screen for a triggered alarm, built from an AlarmHub and credentials carried in
 * the fragment arguments. newInstance stores both as parcelables, and onCreateView reads them back
 * before the view model is first touched, because its factory receives them. While the view is
 * started, the view model listens for alarm events. The secondary button posts a disarm result to
 * the activity's fragment manager before leaving.
 */
package com.brabefen.luna.alarms.armDisarm

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.platform.ComposeView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.brabefen.luna.alarms.data.dto.CredentialsResponse
import com.brabefen.luna.alarms.model.AlarmHub
import dagger.hilt.android.AndroidEntryPoint
import dagger.hilt.android.lifecycle.withCreationCallback
import kotlinx.coroutines.launch

@AndroidEntryPoint
class AlarmTriggeredFragment : Fragment() {

    /**
     * Lazy: it is created on first access inside setContent, after onCreateView has assigned alarm
     * and credentials; any earlier access would throw for the uninitialized lateinit properties.
     */
    private val viewModel by viewModels<AlarmTriggeredViewModel>(extrasProducer = {
        defaultViewModelCreationExtras.withCreationCallback { factory: AlarmTriggeredViewModelFactory ->
            factory.create(alarm, credentials)
        }
    })

    private lateinit var alarm: AlarmHub
    private lateinit var credentials: CredentialsResponse

    companion object {
        const val ALARM_TRIGGERED_FRAGMENT = "ALARM_TRIGGERED_FRAGMENT"

        fun newInstance(alarm: AlarmHub, credentials: CredentialsResponse) =
            AlarmTriggeredFragment().apply {
                // These keys must match the ones read in onCreateView.
                this.arguments = Bundle().apply {
                    putParcelable("ALARM_HUB_EXTRAS_KEY", alarm)
                    putParcelable("CREDENTIALS_KEY", credentials)
                }
            }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)

        val bundle = requireArguments()
        // The cast throws if the key is missing or holds another type.
        alarm = bundle["ALARM_HUB_EXTRAS_KEY"] as AlarmHub
        credentials = bundle["CREDENTIALS_KEY"] as CredentialsResponse

        return ComposeView(requireContext()).apply {
            setContent {
                val state = viewModel.state.collectAsState()
                LaunchedEffect(Unit) {
                    // Listen for alarm events only while the view is at least started
                    viewLifecycleOwner.lifecycleScope.launch {
                        // The block is cancelled when the view drops below STARTED and runs again
                        // on return, so listenForAlarmEvents is called once per start.
                        viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                            viewModel.listenForAlarmEvents()
                        }
                    }
                }
                AlarmTriggeredScreen(
                    state = state.value,
                    onPrimaryButton = ::popBackStack,
                    onSecondaryButton = ::setResultAndPopBackStack
                )
            }
        }
    }

    private fun setResultAndPopBackStack() {
        // The result is set before popping, and only this button sends it, with the flag always
        // true.
        requireActivity().supportFragmentManager.setFragmentResult(
            "BYPASS_SENSORS_REQUEST_KEY",
            bundleOf("SHOULD_DISARM_ALARM_KEY" to true)
        )
        popBackStack()
    }

    private fun popBackStack() {
        requireActivity().supportFragmentManager.popBackStack()
    }
}
