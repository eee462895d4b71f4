/*
 * Shows the manager's credential registration page: a message, a sub-message and one positive
 * button whose enabled state follows the Bluetooth status published by an activity-scoped
 * RegisterCredentialForUserViewModel. onCreateView inflates the layout with the progress and
 * loading views hidden and the button disabled. onViewCreated then gets the shared view model and
 * observes its Bluetooth status, and only BLE_ENABLE turns the button on. A click disables the
 * container and asks the view model for the next code page. On a success it navigates using the
 * nav host id and destination carried in the result, and any other result just re-enables the
 * button.
 */
package com.brabefen.luna.ui.settings.credentials

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.Navigation
import com.brabefen.luna.databinding.FragmentCredentialManagerBinding
import com.brabefen.luna.ui.BaseFragment
import com.brabefen.luna.ui.widgets.RippleFrameLayout
import com.brabefen.luna.utils.AuResult
import org.slf4j.LoggerFactory

class ManagerRegisterCredentialFragment : BaseFragment() {

    /**
     * Assigned in onViewCreated from the activity scope, so it is shared with other fragments of
     * the same activity; the click handler depends on it already being set.
     */
    private lateinit var registerCredentialForUserViewModel: RegisterCredentialForUserViewModel
    private lateinit var coordinatorLayout: CoordinatorLayout
    private lateinit var message: TextView
    private lateinit var subMessage: TextView
    private lateinit var positiveContainer: RippleFrameLayout
    private lateinit var positiveButton: TextView

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)
        FragmentCredentialManagerBinding.inflate(inflater, container, false).apply {
            coordinatorLayout = coordinatorLayoutF
            message = registerCredentialMessage
            subMessage = registerCredentialSubMessage
            positiveContainer = registerCredentialPositive
            positiveButton = registerCredentialPositiveButton

            // Progress and loading indicators start hidden, and nothing in this class shows them
            // again.
            registerCredentialProgressContainer.visibility = View.GONE
            registerCredentialLoadingText.visibility = View.GONE

            registerCredentialPositive.visibility = View.VISIBLE

            // Both button views start disabled and stay so until the Bluetooth status observer
            // reports BLE_ENABLE.
            registerCredentialPositive.isEnabled = false
            registerCredentialPositiveButton.isEnabled = false
            positiveContainer.setOnClickListener { onPositiveClick(it) }
            return root
        }
    }

    private fun onPositiveClick(view: View) = with(view) {
        // Disabled before the request; handleRegisterResult enables it again on either outcome.
        positiveContainer.isEnabled = false
        // Each click attaches a new observer, tied to the view lifecycle, to the LiveData returned
        // by nextCodePage.
        registerCredentialForUserViewModel.nextCodePage().observe(viewLifecycleOwner) {
            handleRegisterResult(it)
        }
    }

    private fun handleRegisterResult(result: AuResult<*>) {
        if (result is AuResult.Success) {
            positiveContainer.isEnabled = true
            // The success value is cast to NavClass: navigationContent picks the nav host view in
            // the activity and navigationRes the destination. A success holding any other type
            // would throw ClassCastException.
            Navigation.findNavController(requireActivity(), (result.value as RegisterCredentialForUserViewModel.Companion.NavClass).navigationContent).navigate(result.value.navigationRes)
        } else {
            logger.debug("not for this page")
            positiveContainer.isEnabled = true
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        registerCredentialForUserViewModel =
            ViewModelProviders.of(requireActivity()).get(RegisterCredentialForUserViewModel::class.java)
        // Observed with viewLifecycleOwner, so updates stop when the view is destroyed and resume
        // for a new view.
        registerCredentialForUserViewModel.bleStatus.observe(viewLifecycleOwner) {
            handleBleStatus(it)
        }
    }

    /**
     * Null, or any status other than the two named ones, is treated like BLE_DISABLE and leaves
     * both views disabled.
     */
    private fun handleBleStatus(status: RegisterCredentialForUserViewModel.Companion.BleStatus?) {
        when (status) {
            RegisterCredentialForUserViewModel.Companion.BleStatus.BLE_ENABLE -> {
                positiveButton.isEnabled = true
                positiveContainer.isEnabled = true
            }
            RegisterCredentialForUserViewModel.Companion.BleStatus.BLE_DISABLE -> {
                logger.debug("the ble status disable ")
                positiveButton.isEnabled = false
                positiveContainer.isEnabled = false
            }
            else -> {
                logger.debug("the ble status wrong ")
                positiveButton.isEnabled = false
                positiveContainer.isEnabled = false
            }
        }
    }

    companion object {
        private val logger = LoggerFactory.getLogger(ManagerRegisterCredentialFragment::class.java)
    }
}
