/*
 * Hosts a Compose navigation graph for keypad fingerprint registration inside a fragment, and
 * every page shares one view model built from the fragment's arguments. Pages move by route
 * strings: Init, the optional guest instructions, GDPRConsent, AddFingerprint, then Success, with
 * Quitting and Error/{type} as side exits. An error travels as its enum constant's name inside the
 * route and is parsed back on the error page. That page's try-again resets the view model, then
 * returns to the page that failed or, for scan errors, to Init. Leaving pops this fragment from
 * the parent fragment manager.
 */
package com.brabefen.luna.ui.settings.accessManagement.pandorafingerprint

import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.compose.ui.platform.ComposeView
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.rememberNavController
import com.brabefen.luna.keypads.fingerPrintScanner.errorDescription
import com.brabefen.luna.ui.animation.defaultTransitionComposable
import com.brabefen.luna.ui.common.universal.setup.fingerprint.FingerPrintGDPRGuestInstructionsScreen
import com.brabefen.luna.ui.common.universal.setup.fingerprint.PandoraFingerprintGDPRConsentScreen
import com.brabefen.luna.ui.settings.accessManagement.pandorafingerprint.model.RegisterFingerPrintErrorType
import com.brabefen.luna.ui.settings.accessManagement.pandorafingerprint.view.PandoraFingerprintErrorScreen
import com.brabefen.luna.ui.settings.accessManagement.pandorafingerprint.view.RegisterPandoraFingerprintAddFingerprintScreen
import com.brabefen.luna.ui.settings.accessManagement.pandorafingerprint.view.RegisterPandoraFingerprintEntryScreen
import com.brabefen.luna.ui.settings.accessManagement.pandorafingerprint.view.RegisterPandoraFingerprintQuittingScreen
import com.brabefen.luna.ui.settings.accessManagement.pandorafingerprint.view.RegisterPandoraFingerprintSuccessScreen
import com.brabefen.luna.ui.settings.accessManagement.pandorafingerprint.viewmodel.RegisterPandoraFingerprintViewModel
import com.brabefen.luna.ui.settings.accessManagement.pandorafingerprint.viewmodel.RegisterPandoraFingerprintViewModelFactory
import dagger.hilt.android.AndroidEntryPoint
import dagger.hilt.android.lifecycle.withCreationCallback

/**
 * Registers a keypad fingerprint for a user from their access page: entry, consent (after the guest instructions for
 * another user), scan, then success; quitting or an error page on the way. Leaving pops this page.
 */
@AndroidEntryPoint
class RegisterPandoraFingerprintFragment : Fragment() {

    /**
     * Lazy, so requireArguments runs only on first use (in the view model's extras producer), once
     * the fragment has its arguments.
     */
    private val args by lazy { RegisterPandoraFingerprintFragmentArgs.fromBundle(requireArguments()) }

    /**
     * Built through the assisted factory from the user, lock, first and last name arguments, plus
     * a null and false passed as they stand.
     */
    val viewModel: RegisterPandoraFingerprintViewModel by viewModels(
        extrasProducer = {
            defaultViewModelCreationExtras.withCreationCallback<RegisterPandoraFingerprintViewModelFactory> { factory ->
                factory.create(args.comBrabefenUserExtrasKey, args.comBrabefenLockExtrasKey,
                    args.comBrabefenExtrasKeyFirstName, args.comBrabefenExtrasKeyLastName, null, false)
            }
        }
    )

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
        ComposeView(requireContext()).apply {
            setContent {
                // Remembered so the back stack survives recomposition of this content.
                val navController = rememberNavController()
                NavHost(navController, startDestination = "Init") { pages(navController, this) }
            }
        }

    private fun pages(nav: NavHostController, graph: androidx.navigation.NavGraphBuilder) {
        // Pops this whole fragment, not a page of the inner graph.
        val leave = { parentFragmentManager.popBackStack() }
        // Writes the constant's name into the route; the Error/{type} page reads it back with
        // valueOf, so both sides rely on the enum's constant names.
        val onError = { type: RegisterFingerPrintErrorType -> nav.navigate("Error/${type.name}") }
        graph.defaultTransitionComposable("Init") {
            // The current user goes straight to consent; another user sees the guest instructions
            // first.
            RegisterPandoraFingerprintEntryScreen(null, viewModel,
                onSetup = { nav.navigate(if (viewModel.isCurrentUser) "GDPRConsent" else "GuestGDPRConsentInstructions") },
                onError = onError, onSkip = leave, onFinish = leave)
        }
        graph.defaultTransitionComposable("GuestGDPRConsentInstructions") {
            FingerPrintGDPRGuestInstructionsScreen(onGDPRInstructionsContinue = { nav.navigate("GDPRConsent") },
                onClose = { nav.popBackStack() })
        }
        graph.defaultTransitionComposable("GDPRConsent") {
            // The view model's wait-for-scan call runs before navigating, so it has already been
            // made when the scan page opens.
            PandoraFingerprintGDPRConsentScreen(viewModel, onError, onAccepted = {
                viewModel.waitForScanningFingerprintCompleted()
                nav.navigate("AddFingerprint")
            }, onCancel = { nav.popBackStack() })
        }
        graph.defaultTransitionComposable("AddFingerprint") {
            // Cancel pops the scan page before pushing Quitting, so going back from Quitting lands
            // on the consent page, not the scan page.
            RegisterPandoraFingerprintAddFingerprintScreen(viewModel, null, onSuccess = { nav.navigate("Success") },
                onError = onError, onCancel = { nav.popBackStack(); nav.navigate("Quitting") })
        }
        graph.defaultTransitionComposable("Success") {
            RegisterPandoraFingerprintSuccessScreen(viewModel, null, continueSetup = leave, onGetHelpClick = {},
                fromSettings = true)
        }
        graph.defaultTransitionComposable("Quitting") {
            // Pops back to Init but keeps Init itself, which drops every page above it.
            RegisterPandoraFingerprintQuittingScreen(viewModel, null,
                onQuitFingerprintRegistration = { nav.popBackStack("Init", false) })
        }
        graph.defaultTransitionComposable("Error/{type}") { entry ->
            val type = RegisterFingerPrintErrorType.valueOf(entry.arguments?.getString("type").orEmpty())
            // Quit from here also pops the error page first, so it is not under Quitting on the
            // stack.
            PandoraFingerprintErrorScreen(
                description = getString(errorDescription(type)),
                onTryAgain = { tryAgain(type, nav) },
                onQuit = { nav.popBackStack(); nav.navigate("Quitting") }
            )
        }
    }

    /** Each retry resets the view model's state, then leaves the error page (a scan error restarts at the entry). */
    private fun tryAgain(type: RegisterFingerPrintErrorType, nav: NavHostController) {
        // Each branch that falls through resets one part of the view model; the pop at the end
        // then shows the page that raised the error.
        when (type) {
            RegisterFingerPrintErrorType.EntryResourceNetworkFailure -> viewModel.tryAgainOnResourceFailure()
            RegisterFingerPrintErrorType.LockConnectionOtherError,
            RegisterFingerPrintErrorType.LockConnectionBluetoothError -> viewModel.tryAgainOnSyncLockError()
            RegisterFingerPrintErrorType.EntryPinsNetworkFailure,
            RegisterFingerPrintErrorType.EntryPandoraConnectionError -> viewModel.setupTryOnPandoraConnectionError()
            // A scan or state error can't resume mid-scan, so the flow restarts at Init and
            // returns early, skipping the pop below.
            RegisterFingerPrintErrorType.ScanningFingerprintError,
            RegisterFingerPrintErrorType.FingerprintStateError -> {
                viewModel.tryAgainOnScanFingerError()
                nav.popBackStack("Init", false)
                return
            }
            else -> return
        }
        nav.popBackStack()
    }
}
