/*
 * Shows where a remote factory reset request stands. The response comes from the fragment
 * arguments into a FactoryResetStatusViewModel built by a local factory. Both buttons call the
 * view model, and each successful activeView value is rendered either as description text or as an
 * action: opening the learn-more link or finishing the activity. Non-success results are ignored.
 */
package com.brabefen.luna.ui.setup.lock.remoteFactoryReset.view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.brabefen.luna.R
import com.brabefen.luna.databinding.FragmentFactoryResetStatusBinding
import com.brabefen.luna.network.http.BrandedUrlCreator
import com.brabefen.luna.ui.setup.lock.remoteFactoryReset.model.FactoryResetStatusResponse
import com.brabefen.luna.ui.setup.lock.remoteFactoryReset.viewModel.FactoryResetStatusViewModel
import com.brabefen.luna.ui.setup.lock.remoteFactoryReset.viewModel.FactoryResetStatusViewModel.CurrentViewState
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject

/** Where a remote factory reset request stands (pending since a date, denied, or approved), with a help page. */
@AndroidEntryPoint
class FactoryResetStatusFragment : Fragment() {

    companion object {
        /** The status screen for [response], for a screen that shows it outside the flow's graph. */
        @JvmStatic
        fun newIntent(response: FactoryResetStatusResponse): FactoryResetStatusFragment =
            FactoryResetStatusFragment().apply {
                // Builds the same argument bundle the navigation graph passes, so the view model
                // factory can read it back with fromBundle.
                arguments = FactoryResetStatusFragmentArgs.Builder(response).build().toBundle()
            }
    }

    /**
     * Injected by Hilt and used only to turn the learn-more link into an intent.
     */
    @Inject
    lateinit var brandedUrlCreator: BrandedUrlCreator

    /**
     * Assigned in onCreateView; render can rely on it because observation starts only in
     * onViewCreated.
     */
    private lateinit var binding: FragmentFactoryResetStatusBinding

    /**
     * The factory reads the arguments only when the view model is first created. requireArguments
     * throws if the fragment was made without arguments.
     */
    private val viewModel: FactoryResetStatusViewModel by viewModels {
        viewModelFactory {
            initializer {
                FactoryResetStatusViewModel(FactoryResetStatusFragmentArgs.fromBundle(requireArguments()).factoryResetStatus)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentFactoryResetStatusBinding.inflate(inflater, container, false)
        binding.factoryResetLearnMore.setOnClickListener { viewModel.learnMore() }
        binding.factoryResetDone.setOnClickListener { viewModel.exit() }
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Observing with viewLifecycleOwner stops updates once the view is destroyed, so render
        // never touches a stale binding.
        viewModel.activeView.observe(viewLifecycleOwner) { result ->
            if (result is ViewModelResult.Success) render(result.value)
        }
    }

    private fun render(state: CurrentViewState) {
        when (state) {
            is CurrentViewState.PendingState ->
                binding.factoryResetStatusDescription.text = getString(R.string.rfr_status_pending, state.date)
            CurrentViewState.DeniedState ->
                binding.factoryResetStatusDescription.text = getString(R.string.rfr_status_denied)
            is CurrentViewState.ApprovedState ->
                binding.factoryResetStatusDescription.text = getString(R.string.rfr_status_approved, state.sn)
            is CurrentViewState.LearnMore -> startActivity(brandedUrlCreator.getBrandedIntent(state.learnMoreLink))
            // Exit finishes the host activity, not just this fragment.
            CurrentViewState.Exit -> requireActivity().finish()
        }
    }
}
