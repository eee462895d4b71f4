package com.brabefen.luna.ui.setup.lock.handing.view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import com.brabefen.luna.R
import com.brabefen.luna.databinding.FragmentHandingLockSetupBinding
import com.brabefen.luna.ui.setup.lock.handing.viewmodel.HandingLockActivityViewModel

/**
 * The handing step: explains it and, on Start (or at once when opened again to retry), has the
 * activity's view model tell the lock to hand itself.
 */
class HandingLockSetupFragment : Fragment() {

    // Made by HandingLockActivity before any of its fragments is shown
    private val viewModel: HandingLockActivityViewModel by activityViewModels()

    private var binding: FragmentHandingLockSetupBinding? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FragmentHandingLockSetupBinding.inflate(inflater, container, false).also { binding = it }.root

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val args = HandingLockSetupFragmentArgs.fromBundle(arguments ?: Bundle())
        binding?.handingLockSetupStart?.setOnClickListener { startHanding() }
        if (args.handing && savedInstanceState == null) {
            startHanding()
        }
    }

    private fun startHanding() {
        binding?.apply {
            handingLockSetupStart.visibility = View.GONE
            handingLockSetupProgress.visibility = View.VISIBLE
            handingLockSetupMessage.setText(R.string.handing_lock_in_progress)
        }
        viewModel.startHanding()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }
}
