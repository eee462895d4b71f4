/*
 * Explains why location access is needed and reports APPROVED to the host once
 * ACCESS_FINE_LOCATION is held. It asks the system only if the permission is not yet granted, and
 * the negative button reports QUIT. The host activity must implement PermissionDecisionListener. A
 * denied request reports nothing, so the user stays on this screen and can press continue again or
 * quit.
 */
package com.brabefen.luna.ui.setup.common.wifiProvision.view

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.navigation.fragment.navArgs
import com.brabefen.luna.R
import com.brabefen.luna.databinding.FragmentWifiProvisionStepBinding
import com.brabefen.luna.ui.BaseFragment
import com.brabefen.luna.ui.setup.common.wifiProvision.driver.CheckPermissionAction
import dagger.hilt.android.AndroidEntryPoint

/** Asks for the location permission that a Wi-Fi scan needs; the answer goes to the host. */
@AndroidEntryPoint
class LocationPermissionDialogFragment : BaseFragment() {

    interface PermissionDecisionListener {
        fun permissionAction(permissionAction: CheckPermissionAction)
    }

    private val args: LocationPermissionDialogFragmentArgs by navArgs()
    private var listener: PermissionDecisionListener? = null

    /**
     * Registered as a field initializer because the activity-result API requires registration
     * before the fragment is created; the launch happens later, from the click.
     */
    private val permissionRequest = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) listener?.permissionAction(CheckPermissionAction.APPROVED)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        listener = context as? PermissionDecisionListener
            ?: throw IllegalStateException("Context $context does not implement ${PermissionDecisionListener::class.simpleName}")
    }

    override fun onDetach() {
        super.onDetach()
        // Cleared on detach; a permission result or click arriving afterwards is dropped by the ?.
        // calls.
        listener = null
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = FragmentWifiProvisionStepBinding.inflate(inflater, container, false)
        binding.wifiStepTitle.setText(R.string.location_permission_title)
        binding.wifiStepMessage.setText(R.string.wifi_provision_location_message)
        binding.wifiStepPositive.setText(R.string.button_continue)
        binding.wifiStepPositive.setOnClickListener {
            // An already granted permission skips the system prompt and approves at once.
            if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                listener?.permissionAction(CheckPermissionAction.APPROVED)
            } else {
                // The answer arrives in permissionRequest's callback, which reports only a grant.
                permissionRequest.launch(Manifest.permission.ACCESS_FINE_LOCATION)
            }
        }
        binding.wifiStepNegative.setOnClickListener { listener?.permissionAction(CheckPermissionAction.QUIT) }
        return binding.root
    }
}
