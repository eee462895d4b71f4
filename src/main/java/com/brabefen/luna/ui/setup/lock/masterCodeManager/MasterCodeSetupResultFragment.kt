/*
 * Shows the master-code result page from its navigation arguments and leaves the button's action
 * to the shared view model.
 */
package com.brabefen.luna.ui.setup.lock.masterCodeManager

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import com.brabefen.luna.R
import com.brabefen.luna.databinding.FragmentMasterCodeSetupResultBinding

/** The master-code setup's result: no master code was found on the lock; the button retries while a retry is left, else skips. */
class MasterCodeSetupResultFragment : Fragment() {

    /**
     * Activity-scoped, so the click reaches the same view model that runs the rest of the setup.
     */
    private val viewModel: MasterCodeSetupActivityViewModel by activityViewModels()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = FragmentMasterCodeSetupResultBinding.inflate(inflater, container, false)
        // A missing "needRetry" reads as false, which shows the skip label.
        val needRetry = requireArguments().getBoolean("needRetry")
        binding.masterCodeSetupResultMessage.setText(R.string.you_can_always_create_a_master_code_in_the_lock_settings)
        binding.masterCodeSetupResultButton.setText(if (needRetry) R.string.try_again else R.string.skip)
        // The click sends no argument; the view model decides what happens next, not the label
        // shown here.
        binding.masterCodeSetupResultButton.setOnClickListener { viewModel.clickResultButtonAction() }
        return binding.root
    }
}
