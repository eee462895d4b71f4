/*
 * Lets the user enter a serial number for a remote factory reset and submits it for verification.
 * Typing passes through a length-validity text watcher into VerifySerialNumberViewModel. That view
 * model's activeView LiveData drives the screen: it prefills the field, switches the continue
 * button on or off, and on completion or failure passes a state to the activity-scoped
 * RemoteFactoryResetViewModel. The per-screen view model is built through a Hilt assisted factory
 * from the reset state in the navigation arguments. The watcher and click listener are wired in
 * onCreateView, before the observer is attached in onViewCreated.
 */
package com.brabefen.luna.ui.setup.lock.remoteFactoryReset.view

import android.os.Bundle
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.navigation.fragment.navArgs
import com.brabefen.luna.R
import com.brabefen.luna.databinding.FragmentVerifySerialNumberBinding
import com.brabefen.luna.ui.setup.lock.remoteFactoryReset.model.RemoteFactoryResetStates
import com.brabefen.luna.ui.setup.lock.remoteFactoryReset.viewModel.RemoteFactoryResetViewModel
import com.brabefen.luna.ui.setup.lock.remoteFactoryReset.viewModel.VerifySerialNumberViewModel
import com.brabefen.luna.ui.setup.lock.remoteFactoryReset.viewModel.VerifySerialNumberViewModelFactory
import com.brabefen.luna.ui.widgets.TextLengthValidityTextWatcher
import com.brabefen.luna.ui.widgets.TextValidityCallback
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import dagger.hilt.android.AndroidEntryPoint
import dagger.hilt.android.lifecycle.withCreationCallback

@AndroidEntryPoint
class VerifySerialNumberFragment : Fragment() {

    private lateinit var binding: FragmentVerifySerialNumberBinding

    /**
     * Read lazily from the fragment arguments and first used when the view model is created, so
     * the arguments must be present by then.
     */
    private val args by navArgs<VerifySerialNumberFragmentArgs>()

    /**
     * Scoped to the hosting activity, so verifyAction calls reach the instance shared across that
     * activity rather than one owned by this fragment.
     */
    private val factoryResetViewModel by activityViewModels<RemoteFactoryResetViewModel>()
    /**
     * Created lazily on first access, which may be the first text-watcher callback or the observer
     * in onViewCreated. The extras carry the callback that builds it from the navigation
     * arguments.
     */
    private val viewModel: VerifySerialNumberViewModel by viewModels(
        extrasProducer = {
            buildCreationExtras()
        }
    )

    /**
     * Turns watcher results into a boolean for the view model, which answers through activeView
     * with an EnterSN state that sets the button.
     */
    private val textValidityCallback = object : TextValidityCallback {
        override fun onValidSequence(sequence: CharSequence) {
            viewModel.stringLengthValidator(true)
        }

        override fun onInvalidSequence(sequence: CharSequence) {
            viewModel.stringLengthValidator(false)
        }
    }

    private val textWatcher: TextWatcher = TextLengthValidityTextWatcher(textValidityCallback, 10)

    /**
     * Adds the Hilt creation callback for the assisted view model factory.
     */
    private fun buildCreationExtras(): CreationExtras {
        return defaultViewModelCreationExtras.withCreationCallback(::createViewModel)
    }

    /**
     * Creates the view model with the reset state passed in the navigation arguments.
     */
    private fun createViewModel(factory: VerifySerialNumberViewModelFactory): VerifySerialNumberViewModel {
        return factory.create(args.remoteFactoryResetViewState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)
        binding = FragmentVerifySerialNumberBinding.inflate(inflater, container, false)

        binding.serialNumberEditText.addTextChangedListener(textWatcher)
        binding.continueAndVerify.setOnClickListener { onVerifyClick(it) }

        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        viewModel.activeView.observe(viewLifecycleOwner) {
            handleResult(it)
        }
    }

    private fun onVerifyClick(view: View) {
        // Sends the current field text; the outcome is not returned here but arrives as a state on
        // activeView.
        viewModel.verifySerialNumber(binding.serialNumberEditText.text.toString())
    }

    private fun handleResult(result: ViewModelResult<VerifySerialNumberViewModel.CurrentViewState>) {
        when (result) {
            is ViewModelResult.Success -> {
                handleViewState(result.value)
            }
            is ViewModelResult.Failure -> {
                // Any failure is reported to the activity-scoped flow as a general error instead
                // of being shown on this screen.
                factoryResetViewModel.verifyAction(RemoteFactoryResetStates.GeneralErrorHandler)
            }
            is ViewModelResult.Processing -> {
                // Not inspecting current state here, so ignore processing result
            }
        }
    }

    private fun applySerialLength(serialLengthState: VerifySerialNumberViewModel.SerialLength) {
        when (serialLengthState) {
            VerifySerialNumberViewModel.SerialLength.INVALID -> {
                // Both flags are set so the button neither looks active nor reacts to taps while
                // the serial is invalid.
                binding.continueAndVerify.isClickable = false
                binding.continueAndVerify.isEnabled = false
            }
            VerifySerialNumberViewModel.SerialLength.VALID -> {
                binding.continueAndVerify.isClickable = true
                binding.continueAndVerify.isEnabled = true
            }
        }
    }

    private fun handleViewState(currentState: VerifySerialNumberViewModel.CurrentViewState) {
        when (currentState) {
            is VerifySerialNumberViewModel.CurrentViewState.InitialProperty -> {
                binding.verifyDescription.setText(getString(R.string.activation_lock_remote_factory_reset_verify_serial_description))
                if (currentState.serialNumber != null) {
                    // setText runs the text watcher added in onCreateView, so a prefilled serial
                    // updates the button state at once. A null serial leaves the field as it is.
                    binding.serialNumberEditText.setText(currentState.serialNumber)
                }
            }

            is VerifySerialNumberViewModel.CurrentViewState.EnterSN -> {
                applySerialLength(currentState.state)
            }

            is VerifySerialNumberViewModel.CurrentViewState.VerificationCompleted -> {
                // Passes the state from the finished verification to the activity-scoped view
                // model; this screen does not navigate by itself.
                factoryResetViewModel.verifyAction(currentState.remoteFactoryResetViewStates)
            }
        }
    }
}
