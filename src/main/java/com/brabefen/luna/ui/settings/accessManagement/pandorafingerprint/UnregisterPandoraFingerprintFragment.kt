/*
 * Shows one of two pages from the shared registration view model's state: the
 * registered-fingerprint page until that state becomes a success holding
 * QuitRegistrationCompleted, then the unregister success page. Its remove action starts the view
 * model's quitting path, and both pages leave by popping this fragment.
 */
package com.brabefen.luna.ui.settings.accessManagement.pandorafingerprint

import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.ComposeView
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import com.brabefen.luna.ui.settings.accessManagement.pandorafingerprint.view.UnregisterFingerprintSuccessScreen
import com.brabefen.luna.ui.settings.accessManagement.pandorafingerprint.view.UnregisterPandoraFingerprintRegisteredScreen
import com.brabefen.luna.ui.settings.accessManagement.pandorafingerprint.viewmodel.RegisterPandoraFingerprintViewModel
import com.brabefen.luna.ui.settings.accessManagement.pandorafingerprint.viewmodel.RegisterPandoraFingerprintViewModelFactory
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import dagger.hilt.android.AndroidEntryPoint
import dagger.hilt.android.lifecycle.withCreationCallback

/**
 * Removes a user's keypad fingerprint from their access page: the registered page's remove button clears the user's
 * keypad fingerprints and their associated PINs (the view model's quit path), then the success page; leaving pops
 * this page.
 */
@AndroidEntryPoint
class UnregisterPandoraFingerprintFragment : Fragment() {

    private val args by lazy { UnregisterPandoraFingerprintFragmentArgs.fromBundle(requireArguments()) }

    /**
     * Only the user and lock are passed; the name arguments are null because no name is shown
     * here.
     */
    val viewModel: RegisterPandoraFingerprintViewModel by viewModels(
        extrasProducer = {
            defaultViewModelCreationExtras.withCreationCallback<RegisterPandoraFingerprintViewModelFactory> { factory ->
                factory.create(args.comBrabefenUserExtrasKey, args.comBrabefenLockExtrasKey, null, null, null, false)
            }
        }
    )

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
        ComposeView(requireContext()).apply {
            setContent {
                // Collected as Compose state, so each new view state recomposes the choice below.
                val state by viewModel.viewState.collectAsState()
                val leave = { parentFragmentManager.popBackStack() }
                // Processing, failure and any other success value all keep the registered page on
                // screen.
                if ((state as? ViewModelResult.Success)?.value == RegisterPandoraFingerprintViewModel.ViewState.QuitRegistrationCompleted) {
                    UnregisterFingerprintSuccessScreen(continueSetup = leave)
                } else {
                    // The first action leaves without changing anything; only the second starts
                    // removal.
                    UnregisterPandoraFingerprintRegisteredScreen(firstAction = leave,
                        secondAction = viewModel::quittingFingerprintRegistration)
                }
            }
        }
}
