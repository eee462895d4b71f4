/*
 * Shows the final screen of a lock firmware update. A result type passed in the fragment's
 * arguments picks the icon, texts and one or two buttons, and each button press is reported back
 * as a click action on a view model shared with the activity. createInstance stores the result in
 * the arguments, and onCreate reads it back before onCreateView builds the screen. A fragment
 * created without arguments keeps the unknown result and shows the layout unchanged.
 */
package com.brabefen.luna.ui.setup.lock

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.viewModels
import com.brabefen.luna.R
import com.brabefen.luna.databinding.FragmentLockUpdateResultBinding
import com.brabefen.luna.ui.BaseFragment
import com.bumptech.glide.Glide

class LockUpdateFirmwareResult : BaseFragment() {

    // Shared with the hosting activity
    val viewModel: LockUpdateViewModel by viewModels({ requireActivity() })
    /**
     * Starts as the unknown result, so a fragment with no arguments shows the plain layout. It is
     * nullable because a bundle that lacks the key overwrites it with null.
     */
    var lockUpdateResultType: LockUpdateResultType? = LockUpdateResultType.LockUpdateUnknownResult

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // This runs before onCreateView, so the layout step sees the result type. When arguments
        // exist, the value read replaces the default even if it is null.
        arguments?.let { bundle ->
            lockUpdateResultType = bundle.getParcelable(LOCK_UPDATE_RESULT_TYPE_ID)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)

        // The layout is inflated with no parent; the fragment attaches the returned root to its
        // container itself.
        val binding = FragmentLockUpdateResultBinding.inflate(inflater)

        // Each branch fills in the icon, title, message and button labels and wires each button to
        // one click action. The unknown and null cases change nothing and leave the layout as
        // inflated.
        when (lockUpdateResultType) {
            is LockUpdateResultType.LockUpdateResultSuccess -> {
                // Glide decodes the drawable as a bitmap into the image view, and the request
                // follows the lifecycle of whatever hosts that view.
                Glide.with(binding.lockUpdateImage)
                    .asBitmap()
                    .load(R.drawable.circle_check)
                    .into(binding.lockUpdateImage)

                binding.lockUpdateTitle.text = getString(R.string.firmware_update_finished)
                binding.lockUpdateMessage.text = getString(R.string.firmware_update_now_done)

                binding.primaryButton.text = getString(R.string.done)
                binding.primaryButton.setOnClickListener { postSuccessContinueClick() }

                // Success offers a single way on, so the second button is removed from the layout.
                binding.secondaryButton.visibility = View.GONE
            }

            is LockUpdateResultType.LockUpdateResultFailed -> {
                Glide.with(binding.lockUpdateImage)
                    .asBitmap()
                    .load(R.drawable.triangle)
                    .into(binding.lockUpdateImage)

                binding.lockUpdateTitle.text = getString(R.string.firmware_update_failed)
                binding.lockUpdateMessage.text = getString(R.string.lock_setup_has_not_finished)

                binding.primaryButton.text = getString(R.string.retry)
                binding.primaryButton.setOnClickListener { postFailedTryAgainClick() }

                binding.secondaryButton.text = getString(R.string.update_later)
                binding.secondaryButton.setOnClickListener { postFailedUpdateLaterClick() }
            }

            is LockUpdateResultType.LockUpModuleRegistrationFailed -> {
                Glide.with(binding.lockUpdateImage)
                    .asBitmap()
                    .load(R.drawable.triangle)
                    .into(binding.lockUpdateImage)

                // This case and the customer-support case drop the title and rely on the message
                // alone.
                binding.lockUpdateTitle.visibility = View.GONE
                binding.lockUpdateMessage.text = getString(R.string.lock_setup_has_not_finished)
                // The sub message is shown only here. The customer-support branch hides it
                // explicitly, and the other branches leave it as the layout defines it.
                binding.lockUpdateSubMessage.visibility = View.VISIBLE
                binding.lockUpdateSubMessage.text =
                    getString(R.string.connect_lock_to_avoid_error_logs)

                binding.primaryButton.text = getString(R.string.view_instructions)
                binding.secondaryButton.text = getString(R.string.try_again)

                binding.primaryButton.setOnClickListener { postModuleRegistrationInstructionsClick() }
                binding.secondaryButton.setOnClickListener { postModuleRegistrationTryAgainClick() }
            }

            is LockUpdateResultType.LockUpdateContactCustomerSupport -> {
                Glide.with(binding.lockUpdateImage)
                    .asBitmap()
                    .load(R.drawable.triangle)
                    .into(binding.lockUpdateImage)

                binding.lockUpdateTitle.visibility = View.GONE
                binding.lockUpdateMessage.text = getString(R.string.error_lock_setup)
                binding.lockUpdateSubMessage.visibility = View.GONE

                binding.primaryButton.text = getString(R.string.view_instructions)
                binding.secondaryButton.text = getString(R.string.try_again)

                binding.primaryButton.setOnClickListener { postCustomerCareInstructionClick() }
                binding.secondaryButton.setOnClickListener { postContactCustomerCareTryAgainClick() }
            }

            is LockUpdateResultType.LockUpdateUnknownResult -> {

            }

            // Reached when the arguments bundle has no parcel under the key.
            null -> {

            }
        }

        return binding.root
    }

    /**
     * Each click helper posts one action to the shared LiveData. postValue hands it to the main
     * thread, and if several posts land before delivery, only the last reaches observers.
     */
    private fun postSuccessContinueClick() {
        viewModel.lockUpdateResultClickAction
            .postValue(LockUpdateResultClickAction.UpdateSuccessContinueClick)
    }

    private fun postFailedTryAgainClick() {
        viewModel.lockUpdateResultClickAction
            .postValue(LockUpdateResultClickAction.UpdateFailedTryAgainClick)
    }

    private fun postFailedUpdateLaterClick() {
        viewModel.lockUpdateResultClickAction
            .postValue(LockUpdateResultClickAction.UpdateFailedUpdateLaterClick)
    }

    private fun postModuleRegistrationInstructionsClick() {
        viewModel.lockUpdateResultClickAction
            .postValue(LockUpdateResultClickAction.UpdateFailedModuleRegistrationInstructionsClick)
    }

    private fun postModuleRegistrationTryAgainClick() {
        viewModel.lockUpdateResultClickAction
            .postValue(LockUpdateResultClickAction.UpdateFailedModuleRegistrationTryAgainClick)
    }

    private fun postCustomerCareInstructionClick() {
        viewModel.lockUpdateResultClickAction
            .postValue(LockUpdateResultClickAction.UpdateCustomerCareRegistrationInstructionClick)
    }

    private fun postContactCustomerCareTryAgainClick() {
        viewModel.lockUpdateResultClickAction
            .postValue(LockUpdateResultClickAction.UpdateContactCustomerCareTryAgainClick)
    }

    companion object {
        /**
         * createInstance writes the result under this key and onCreate reads it back, so both must
         * use the same constant.
         */
        const val LOCK_UPDATE_RESULT_TYPE_ID =
            "LockUpdateFirmwareResult:lockUpdateResultType"

        fun createInstance(
            context: Context,
            lockUpdateResultType: LockUpdateResultType
        ): LockUpdateFirmwareResult {
            return LockUpdateFirmwareResult().apply {
                // Capacity of one, since the bundle holds only the result type.
                arguments = Bundle(1).apply {
                    putParcelable(
                        LOCK_UPDATE_RESULT_TYPE_ID,
                        lockUpdateResultType
                    )
                }
            }
        }
    }
}
