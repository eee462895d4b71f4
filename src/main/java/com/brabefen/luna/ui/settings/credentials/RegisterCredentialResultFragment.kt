/*
 * Shows the outcome of registering a fingerprint or RF credential on a lock, driven by a status
 * held in a view model that is shared across the activity. onViewCreated gets that view model,
 * fills the success and failure texts and images for the credential type, and then observes the
 * status. Each status value goes through onRegisterStatus, which sets the image, the two messages
 * and the button label. The single button calls finishOrRetry, and the LastStep that comes back
 * either leaves the screen through a back press or restarts the BLE connection and goes back to
 * lock selection. The observer reads the per-type fields, so they must be assigned before it is
 * registered.
 */
package com.brabefen.luna.ui.settings.credentials

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.NavOptions
import androidx.navigation.Navigation
import com.brabefen.luna.R
import com.brabefen.luna.databinding.FragmentCredentialManagerBinding
import com.brabefen.luna.model.credential.CredentialType
import com.brabefen.luna.ui.BaseFragment
import com.brabefen.luna.ui.settings.credentials.RegisterCredentialForUserViewModel.Companion.LastStep
import com.brabefen.luna.ui.settings.credentials.RegisterCredentialForUserViewModel.Companion.RegisterCredentialStatus
import com.brabefen.luna.ui.widgets.RippleFrameLayout
import com.bumptech.glide.Glide
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * All screen logic sits in static companion functions that take the fragment as a parameter and
 * reach its private views and strings through it.
 */
class RegisterCredentialResultFragment : BaseFragment() {

    companion object {
        // logging
        val LOG: Logger = LoggerFactory.getLogger(RegisterCredentialResultFragment::class.java)

        /**
         * Maps one status value to the screen's content. A null status or any status not listed
         * here only logs, leaving whatever the layout or an earlier status drew.
         */
        @JvmStatic
        fun onRegisterStatus(
            fragment: RegisterCredentialResultFragment,
            status: RegisterCredentialStatus?
        ) {
            when (status) {
                // Both success statuses, and the finish status that follows them, render the same result screen.
                RegisterCredentialStatus.STATUS_FOUR_SUBMIT_SUCCESS, RegisterCredentialStatus.STATUS_SUCCESS, RegisterCredentialStatus.STATUS_FINISH -> {
                    fragment.apply {
                        // Glide.with(this) binds the image load to this fragment's lifecycle, so
                        // the load is dropped if the fragment goes away first.
                        Glide.with(this)
                            .asBitmap()
                            .load(successImageRes)
                            .into(credentialImage)
                        credentialMessage.text = successfulCredentialMessage
                        credentialSubMessage.text = successfulCredentialSubMessage
                        positiveButtonContainer.visibility = View.VISIBLE
                        positiveButton.text = getString(R.string.button_finish)
                        // Moving the status to STATUS_FINISH makes the observer run again with
                        // that value. It is drawn by this same branch, so the success view is
                        // shown again when the view is recreated, and a later observer of the
                        // status sees STATUS_FINISH instead of a success status.
                        if (status != RegisterCredentialStatus.STATUS_FINISH) {
                            registerCredentialForUserViewModel.setRegisterCredentialStatus(RegisterCredentialStatus.STATUS_FINISH)
                        }
                    }
                }
                // An API failure and other failures share the image, title and button, and differ
                // only in the type-specific sub-message.
                RegisterCredentialStatus.STATUS_FAIL_API -> {
                    fragment.apply {
                        Glide.with(this)
                            .asBitmap()
                            .load(failedImageRes)
                            .into(credentialImage)
                        positiveButtonContainer.visibility = View.VISIBLE
                        positiveButton.text = getString(R.string.button_try_again)
                        credentialMessage.text = failedCredentialMessage
                        credentialSubMessage.text = failedAPICredentialSubMessage
                    }
                }
                RegisterCredentialStatus.STATUS_FAIL_OTHERS -> {
                    fragment.apply {
                        Glide.with(this)
                            .asBitmap()
                            .load(failedImageRes)
                            .into(credentialImage)
                        positiveButtonContainer.visibility = View.VISIBLE
                        positiveButton.text = getString(R.string.button_try_again)
                        credentialMessage.text = failedCredentialMessage
                        credentialSubMessage.text = failedCredentialSubMessage
                    }
                }
                // A duplicate RFID uses fixed string resources instead of the per-type fields, so
                // fingerprint and RF show the same text here.
                RegisterCredentialStatus.STATUS_BLE_FAIL_DUPLICATE_RFID -> {
                    fragment.apply {
                        Glide.with(this)
                            .asBitmap()
                            .load(failedImageRes)
                            .into(credentialImage)
                        positiveButtonContainer.visibility = View.VISIBLE
                        positiveButton.text = getString(R.string.button_try_again)

                        credentialMessage.text = getString(R.string.create_role_credential_bt_fail_title)
                        credentialSubMessage.text = getString(R.string.create_role_credential_bt_fail_sub_title)
                    }
                }
                // The timeout title is the same for both types. The sub-message comes from
                // failedBLECredentialSubMessage, which onViewCreated sets per type.
                RegisterCredentialStatus.STATUS_BLE_FAIL_TIMEOUT -> {
                    fragment.apply {
                        Glide.with(this)
                            .asBitmap()
                            .load(failedImageRes)
                            .into(credentialImage)
                        positiveButtonContainer.visibility = View.VISIBLE
                        positiveButton.text = getString(R.string.button_try_again)
                        credentialMessage.text = getString(R.string.create_role_credential_bt_timeout_fail_title)
                        credentialSubMessage.text = failedBLECredentialSubMessage
                    }
                }
                else -> {
                    LOG.debug("status others ")
                }
            }
        }

        /**
         * Each click observes a new LiveData from finishOrRetry under viewLifecycleOwner, so the
         * observation ends when this view is destroyed. The step it delivers decides whether the
         * screen leaves or retries.
         */
        @JvmStatic
        fun onFinishClick(fragment: RegisterCredentialResultFragment, view: View) {
            fragment.registerCredentialForUserViewModel.finishOrRetry().observe(fragment.viewLifecycleOwner) { step ->
                onLastStep(fragment, step)
            }
        }

        @JvmStatic
        fun onLastStep(fragment: RegisterCredentialResultFragment, step: LastStep?) {
            when (step) {
                LastStep.FINISH -> {
                    LOG.debug("click the finish btn ")
                    // This hands control to the activity's back handling, which leaves the result
                    // screen the same way the system back button would.
                    fragment.requireActivity().onBackPressed()
                }
                LastStep.RETRY -> {
                    // The BLE connection is restarted before navigating, so it is already
                    // restarting when lock selection opens.
                    fragment.registerCredentialForUserViewModel.restartBLEConnection()
                    // The pop is inclusive, so this result screen is removed from the back stack
                    // and does not sit beneath lock selection.
                    Navigation.findNavController(fragment.requireActivity(), R.id.nav_host_fragment).
                    navigate(
                        R.id.action_RegisterCredentialResultFragment_selectLockFragment, null, NavOptions.Builder()
                        .setPopUpTo(R.id.registerCredentialResultFragment, true).build()
                    )
                }
                else -> {
                    LOG.debug(" not for this page")
                }
            }
        }
    }

    /**
     * Obtained from the activity, so this fragment reads the same instance, and the same
     * credential type, lock and status, as the other fragments of that activity.
     */
    private lateinit var registerCredentialForUserViewModel: RegisterCredentialForUserViewModel
    private lateinit var coordinatorLayout: CoordinatorLayout
    private lateinit var credentialImage: ImageView
    private lateinit var credentialMessage: TextView
    private lateinit var credentialSubMessage: TextView
    private lateinit var positiveButton: TextView
    private lateinit var positiveButtonContainer: RippleFrameLayout
    private lateinit var progressContainer: ConstraintLayout
    private lateinit var loadingText: TextView
    /**
     * This string and the five after it are assigned only in onViewCreated, and only when
     * credentialType is FINGER or RF.
     */
    private lateinit var successfulCredentialMessage: String
    private lateinit var successfulCredentialSubMessage: String
    private lateinit var failedCredentialMessage: String
    private lateinit var failedCredentialSubMessage: String
    private lateinit var failedAPICredentialSubMessage: String
    private lateinit var failedBLECredentialSubMessage: String
    /**
     * Drawable ids loaded by Glide. They keep -1 until onViewCreated picks the drawables for
     * FINGER or RF.
     */
    private var successImageRes: Int? = -1
    private var failedImageRes: Int? = -1

    /**
     * Binds the views from the layout and wires the button. The content for any status is applied
     * later by onRegisterStatus.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The view from the superclass is not used, and the fragment's view is the root of the
        // binding inflated below.
        super.onCreateView(inflater, container, savedInstanceState)
        val binding: FragmentCredentialManagerBinding = FragmentCredentialManagerBinding
            .inflate(layoutInflater, container, false)
        coordinatorLayout = binding.coordinatorLayoutF
        // register
        credentialImage = binding.registerCredentialImage
        credentialMessage = binding.registerCredentialMessage
        credentialSubMessage = binding.registerCredentialSubMessage
        positiveButtonContainer = binding.registerCredentialPositive
        positiveButton = binding.registerCredentialPositiveButton
        // progress
        progressContainer = binding.registerCredentialProgressContainer
        loadingText = binding.registerCredentialLoadingText
        // The progress overlay is hidden here, and nothing in this class shows it again.
        progressContainer.visibility = View.GONE
        positiveButtonContainer.visibility = View.VISIBLE
        // The same button serves both finish and try again. Which one happens is decided by the
        // view model's finishOrRetry, not by the label shown.
        positiveButtonContainer.setOnClickListener {
            onFinishClick(this, it)
        }
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // This uses the activity scope instead of the fragment, so the view model outlives this
        // fragment and carries the status across recreation.
        registerCredentialForUserViewModel = ViewModelProviders.of(requireActivity()).get(
            RegisterCredentialForUserViewModel::class.java
        )
        // When credentialType is null, this whole block is skipped and none of the message or
        // image fields are assigned.
        registerCredentialForUserViewModel.credentialType?.let {
            when (it) {
                CredentialType.FINGER -> {
                    successfulCredentialMessage = this.getString(R.string.finger_add_sub_headline)
                    // The success sub-message fills the lock's name into the format string.
                    // selectLock?.name gives null when no lock is selected.
                    successfulCredentialSubMessage = String.format(this.getString(R.string.finger_add_success_message), registerCredentialForUserViewModel.selectLock?.name)
                    failedCredentialMessage = this.getString(R.string.fingerprint_create_failed_message)
                    failedBLECredentialSubMessage = this.getString(R.string.bt_timeout_fail_message)
                    failedAPICredentialSubMessage = this.getString(R.string.biometric_api_fail_message)
                    failedCredentialSubMessage = this.getString(R.string.credential_fail_message)
                    successImageRes = R.drawable.ic_fingerprint_verified
                    failedImageRes = R.drawable.ic_fingerprint_failed
                }
                CredentialType.RF -> {
                    successfulCredentialMessage = this.getString(R.string.rf_add_sub_headline)
                    successfulCredentialSubMessage = String.format(this.getString(R.string.rf_add_success_message), registerCredentialForUserViewModel.selectLock?.name)
                    failedCredentialMessage = this.getString(R.string.rf_create_failed_message)
                    failedBLECredentialSubMessage = this.getString(R.string.create_role_credential_bt_timeout_fail_sub_title)
                    failedAPICredentialSubMessage = this.getString(R.string.create_role_credential_api_fail_sub_title)
                    failedCredentialSubMessage = this.getString(R.string.rf_create_failed_sub_message)
                    successImageRes = R.drawable.ic_rf_check_1x
                    failedImageRes = R.drawable.ic_rf_fail_1x
                }
                else -> {
                    LOG.debug("credential type invalid")
                }
            }
        }
        // This is registered after the fields above are set, because onRegisterStatus reads them.
        // LiveData delivers the current value once the view is started, so a recreated view
        // redraws the latest status, including STATUS_FINISH.
        registerCredentialForUserViewModel.registerCredentialStatus.observe(viewLifecycleOwner) { status ->
            onRegisterStatus(this, status)
        }
    }
}
