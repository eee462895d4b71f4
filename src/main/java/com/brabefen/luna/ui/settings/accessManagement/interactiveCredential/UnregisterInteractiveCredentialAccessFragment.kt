/*
 * Runs an unregister flow for an interactive credential as Compose content inside a fragment, with
 * its own inner navigation graph of three destinations: the unregister screen, a finished screen
 * and an error screen. The view model is built from the fragment's navigation arguments. It emits
 * effects that the fragment collects while the view is started, turning each into inner navigation
 * or an external activity launch. The inner graph always starts on the unregister route. Back on
 * the first two screens leaves through the outer navigation controller, while back on the error
 * screen only pops the inner stack.
 */
package com.brabefen.luna.ui.settings.accessManagement.interactiveCredential

import androidx.fragment.app.Fragment
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.ComposeView
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.navigation.NavType
import androidx.navigation.findNavController
import androidx.navigation.fragment.navArgs
import androidx.navigation.navArgument
import com.brabefen.luna.R
import com.brabefen.luna.ui.animation.expandBottomToTopTransitionComposable
import com.brabefen.luna.ui.animation.expandDefaultTransitionComposable
import com.brabefen.luna.ui.settings.accessManagement.interactiveCredential.model.UnregisterInteractiveCredentialErrorType
import com.brabefen.luna.ui.settings.accessManagement.interactiveCredential.view.UnregisterInteractiveCredentialErrorScreen
import com.brabefen.luna.ui.settings.accessManagement.interactiveCredential.view.UnregisterInteractiveCredentialFinishedScreen
import com.brabefen.luna.ui.settings.accessManagement.interactiveCredential.view.UnregisterInteractiveCredentialScreen
import com.brabefen.luna.ui.settings.accessManagement.interactiveCredential.viewmodel.UnregisterInteractiveCredentialViewModel
import com.brabefen.luna.ui.settings.accessManagement.interactiveCredential.viewmodel.UnregisterInteractiveCredentialViewModelFactory
import com.google.accompanist.navigation.animation.AnimatedNavHost
import com.google.accompanist.navigation.animation.rememberAnimatedNavController
import dagger.hilt.android.AndroidEntryPoint
import dagger.hilt.android.lifecycle.withCreationCallback
import org.slf4j.Logger
import org.slf4j.LoggerFactory

@AndroidEntryPoint
class UnregisterInteractiveCredentialAccessFragment : Fragment() {

    /**
     * Supplies the lock, user and credential type: the view model factory reads all three, and the
     * screens read the credential type for their icon.
     */
    private val args by navArgs<UnregisterInteractiveCredentialAccessFragmentArgs>()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)

        // Read once when the view is created, so the unregister screen gets the status bar colour
        // as it was at that moment.
        val statusBarColor = requireActivity().window.statusBarColor
        return ComposeView(requireContext()).apply {
            setContent {
                val navController = rememberAnimatedNavController()

                // Keyed on the nav controller, so the collector is launched once per remembered
                // controller. repeatOnLifecycle cancels collection when the view drops below
                // STARTED and restarts it on return, so effects are only acted on while the view
                // is at least started.
                LaunchedEffect(navController) { viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                    viewModel.effect.collect { effect ->
                        when (effect) {
                            UnregisterInteractiveCredentialViewModel.Effect.StartUnregister -> {
                                navController.navigate(RouteUnregister)
                            }

                            UnregisterInteractiveCredentialViewModel.Effect.StartUnregisterFinished -> {
                                navController.navigate(RouteUnregisterFinished)
                            }

                            is UnregisterInteractiveCredentialViewModel.Effect.StartUnregisterError -> {
                                // Fills the enum name into the same path pattern as errorRoute,
                                // e.g. NETWORK gives
                                // UNREGISTER_INTERACTIVE_CREDENTIAL_ERROR/NETWORK.
                                navController.navigate("UNREGISTER_INTERACTIVE_CREDENTIAL_ERROR/${effect.type.name}")
                            }

                            is UnregisterInteractiveCredentialViewModel.Effect.StartGetHelpActivity -> {
                                // Opens the effect's URI with whichever app handles ACTION_VIEW
                                // and leaves the inner navigation unchanged.
                                startActivity(Intent(Intent.ACTION_VIEW, effect.uri))
                            }
                        }
                    }
                } }

                AnimatedNavHost(
                    navController = navController,
                    startDestination = RouteUnregister
                ) {
                    expandDefaultTransitionComposable(RouteUnregister) {
                        UnregisterInteractiveCredentialScreen(
                            viewModel = viewModel,
                            statusBarColor = statusBarColor,
                            onBack = { findNavController().popBackStack() },
                            iconCredentialType = args.comBrabefenCredentialExtrasTypeKey
                        )
                    }
                    expandDefaultTransitionComposable(RouteUnregisterFinished) {
                        UnregisterInteractiveCredentialFinishedScreen(
                            onBack = { findNavController().popBackStack() },
                            iconCredentialType = args.comBrabefenCredentialExtrasTypeKey
                        )
                    }
                    expandBottomToTopTransitionComposable(
                        route = errorRoute,
                        arguments = listOf(
                            navArgument(errorArgument) {
                                type = NavType.StringType
                                // Used when the route carries no error segment, making BLE the
                                // default error.
                                defaultValue = UnregisterInteractiveCredentialErrorType.BLE.name
                            }
                        )
                    ) {
                        // The name must match an enum constant for valueOf to return; a null
                        // bundle or a missing argument falls back to BLE.
                        val type = it.arguments?.getString(errorArgument)?.let { name ->
                            UnregisterInteractiveCredentialErrorType.valueOf(name)
                        } ?: UnregisterInteractiveCredentialErrorType.BLE

                        // The when over the enum has no else branch, so a new error type needs a
                        // message here before this compiles.
                        val errorMessage = getString(
                            when (type) {
                                UnregisterInteractiveCredentialErrorType.BLE -> R.string.unregister_ble_error_message

                                UnregisterInteractiveCredentialErrorType.NETWORK -> R.string.unregister_network_error_message
                            }
                        )

                        UnregisterInteractiveCredentialErrorScreen(
                            errorMessage = errorMessage,
                            isComTapButtonVisible = type == UnregisterInteractiveCredentialErrorType.BLE,
                            viewModel = viewModel,
                            onBack = { navController.popBackStack() },
                            onExit = { activity?.finish() }
                        )
                    }
                }
            }
        }
    }

    /**
     * Created lazily on first access. Hilt hands the assisted factory to the creation callback,
     * which passes it the lock, user and credential type from the navigation arguments.
     */
    val viewModel: UnregisterInteractiveCredentialViewModel by viewModels(
        extrasProducer = {
            defaultViewModelCreationExtras.withCreationCallback { factory: UnregisterInteractiveCredentialViewModelFactory ->
                factory.create(
                    lockExtras = args.comBrabefenLockExtrasKey,
                    userExtras = args.comBrabefenUserExtrasKey,
                    credentialType = args.comBrabefenCredentialExtrasTypeKey
                )
            }
        }
    )

    companion object {
        val LOG: Logger = LoggerFactory.getLogger(UnregisterInteractiveCredentialAccessFragment::class.java)

        private const val RouteUnregister = "UNREGISTER_INTERACTIVE_CREDENTIAL"

        private const val RouteUnregisterFinished = "UNREGISTER_INTERACTIVE_CREDENTIAL_FINISHED"

        private const val errorArgument = "unregister_face_error_type"

        // Declares the placeholder the error destination reads; the route built in the effect
        // collector must keep this same prefix.
        private val errorRoute = "UNREGISTER_INTERACTIVE_CREDENTIAL_ERROR/{$errorArgument}"
    }
}
