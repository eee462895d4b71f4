/*
 * Shows the outcome of the handing step, which it reads from the navigation arguments. It picks a
 * message and a button label for that outcome and hides the help link only on success. Both clicks
 * go to the activity-scoped view model, which decides where each outcome leads.
 */
package com.brabefen.luna.ui.setup.lock.handing.view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import com.brabefen.luna.R
import com.brabefen.luna.databinding.FragmentHandingLockResultBinding
import com.brabefen.luna.ui.setup.lock.handing.model.HandingResult
import com.brabefen.luna.ui.setup.lock.handing.viewmodel.HandingLockActivityViewModel

/** The outcome of the handing step: done, try again (with help) or continue without handing. */
class HandingLockResultFragment : Fragment() {

    /**
     * Shared with the setup step through the activity, so the retry count and last result kept in
     * the view model survive moving between the two steps.
     */
    private val viewModel: HandingLockActivityViewModel by activityViewModels()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = FragmentHandingLockResultBinding.inflate(inflater, container, false)
        // fromBundle throws when "result" is absent, so this screen cannot be built without an
        // outcome.
        val result = HandingLockResultFragmentArgs.fromBundle(requireArguments()).result
        // The when is used as an expression and must cover every HandingResult, so a new enum
        // value fails to compile here until it gets a message and a label.
        val (message, button) = when (result) {
            HandingResult.SUCCESSFUL -> R.string.handing_lock_result_successful to R.string.done
            HandingResult.RETRY -> R.string.handing_lock_result_retry to R.string.try_again
            HandingResult.SKIP -> R.string.handing_lock_result_skip to R.string.continue_button
        }
        binding.handingLockResultMessage.setText(message)
        binding.handingLockResultButton.setText(button)
        // The outcome shown is passed back unchanged; RETRY, for example, makes the view model
        // count a retry and post RetryResult.
        binding.handingLockResultButton.setOnClickListener { viewModel.clickResultButton(result) }
        binding.handingLockResultHelp.visibility = if (result == HandingResult.SUCCESSFUL) View.GONE else View.VISIBLE
        binding.handingLockResultHelp.setOnClickListener { viewModel.getHelp() }
        return binding.root
    }
}
