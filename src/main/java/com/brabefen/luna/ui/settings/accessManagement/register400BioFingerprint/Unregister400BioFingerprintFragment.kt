/*
 * Runs a fingerprint unregistration flow inside one fragment as a Compose animated navigation
 * graph with four routes: a registered-state screen, an unregistering screen driven by the
 * fragment's view model, a success screen and an error screen. onCreateView reads the user and
 * lock ids from the navigation arguments before building the view, and the view model factory
 * reads those fields lazily. Steps inside the flow navigate with the Compose controller. Leaving
 * the flow pops the fragment-level back stack through findNavController on the ComposeView. Error
 * kinds travel as enum constant names in the error route's path.
 */
package com.brabefen.luna.ui.settings.accessManagement.register400BioFingerprint

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ComposeView
import androidx.fragment.app.viewModels
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.findNavController
import androidx.navigation.fragment.navArgs
import androidx.navigation.navArgument
import com.brabefen.luna.R
import com.brabefen.luna.ui.animation.defaultTransitionComposable
import com.brabefen.luna.ui.animation.expandBottomToTopTransitionComposable
import com.brabefen.luna.ui.settings.accessManagement.pandorafingerprint.model.UnregisterPandoraFPErrorType
import com.brabefen.luna.ui.settings.accessManagement.pandorafingerprint.view.PandoraFingerprintErrorScreen
import com.brabefen.luna.ui.settings.accessManagement.pandorafingerprint.view.UnregisterFingerprintSuccessScreen
import com.brabefen.luna.ui.settings.accessManagement.pandorafingerprint.view.UnregisterPandoraFingerprintRegisteredScreen
import com.brabefen.luna.ui.settings.accessManagement.pandorafingerprint.view.UnregisterPandoraFingerprintUnregisteringScreen
import com.brabefen.luna.ui.settings.accessManagement.register400BioFingerprint.viewModels.Register400BioFingerprintViewModel
import com.brabefen.luna.ui.settings.accessManagement.register400BioFingerprint.viewModels.Register400BioFingerprintViewModelFactory
import com.google.accompanist.navigation.animation.AnimatedNavHost
import com.google.accompanist.navigation.animation.rememberAnimatedNavController
import dagger.hilt.android.AndroidEntryPoint
import dagger.hilt.android.lifecycle.withCreationCallback

@AndroidEntryPoint
class Unregister400BioFingerprintFragment : Hilt_Unregister400BioFingerprintFragment() {
    private val navArgs: Register400BioFingerprintFragmentArgs by navArgs()

    /**
     * The factory receives lockId and userId only when the view model is first accessed. That
     * happens inside the unregistering and error routes, after onCreateView has set both fields;
     * any earlier access would pass nulls.
     */
    val viewModel: Register400BioFingerprintViewModel by viewModels(
        extrasProducer = {
            defaultViewModelCreationExtras.withCreationCallback<Register400BioFingerprintViewModelFactory> {
                // Arguments go in the order lock id, then user id.
                it.create(lockId, userId)
            }
        }
    )

    /**
     * Reassigned on every composition of setContent, and kept nullable so the route lambdas can
     * reach it.
     */
    var navController: NavHostController? = null
    var userId: String? = null
    var lockId: String? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)
        // Both ids must be assigned before the view is returned, because the lazy view model
        // factory reads them.
        userId = navArgs.comBrabefenUserExtrasKey
        lockId = navArgs.comBrabefenLockExtrasKey

        return ComposeView(requireContext()).apply {
            setContent {
                // rememberAnimatedNavController returns the same controller across recompositions,
                // so reassigning the field does not reset the inner back stack.
                navController = rememberAnimatedNavController()

                navController?.let { controller ->
                    AnimatedNavHost(
                        navController = controller,
                        startDestination = "UnregisterFingerprintRegistered",
                    ) {
                        defaultTransitionComposable(
                            route = "UnregisterFingerprintRegistered"
                        ) {
                            // Back on this first screen pops the fragment's back stack and leaves
                            // the whole flow; restart pushes the unregistering route.
                            UnregisterPandoraFingerprintRegisteredScreen(
                                onBackButtonClick = { this@apply.findNavController().popBackStack() },
                                onRestartButtonClick = {
                                    navController?.navigate("UnregisterFingerprintUnregistering")
                                }
                            )
                        }

                        defaultTransitionComposable(
                            route = "UnregisterFingerprintUnregistering"
                        ) {
                            // The qualified this selects the fragment's lazily created view model.
                            // The error route's retry uses this same instance.
                            val viewModel = this@Unregister400BioFingerprintFragment.viewModel
                            // An error is turned into the route "UnregisterFingerprintError/<enum
                            // name>", matching UNREGISTER_ERROR_ROUTE. For example,
                            // UnregisteringNetworkFailure becomes
                            // "UnregisterFingerprintError/UnregisteringNetworkFailure".
                            UnregisterPandoraFingerprintUnregisteringScreen(
                                null,
                                viewModel = viewModel,
                                onBackButtonPress = { this@apply.findNavController().popBackStack() },
                                onCloseButtonPress = { this@apply.findNavController().popBackStack() },
                                onErrorEvent = { errorType: UnregisterPandoraFPErrorType ->
                                    navController?.navigate("UnregisterFingerprintError/${errorType.name}")
                                },
                                onSuccessEvent = { navController?.navigate("UnregisterFingerprintSuccess") },
                                statusBarColor = requireActivity().window.statusBarColor,
                                isLightStatusBarIcons = true
                            )
                        }

                        defaultTransitionComposable(
                            route = "UnregisterFingerprintSuccess"
                        ) {
                            // Continue leaves the flow entirely instead of returning to an inner
                            // route.
                            UnregisterFingerprintSuccessScreen(
                                onContinueButtonPress = { this@apply.findNavController().popBackStack() }
                            )
                        }

                        expandBottomToTopTransitionComposable(
                            route = UNREGISTER_ERROR_ROUTE,
                            arguments = listOf(
                                navArgument("unregister_error_type") {
                                    type =
                                        NavType.StringType
                                    // Used when the route carries no error type.
                                    defaultValue = "GeneralError"
                                }
                            )
                        ) { navBackStackEntry ->
                            val errorType = navBackStackEntry.arguments?.getString("unregister_error_type") ?: "GeneralError"
                            // valueOf throws IllegalArgumentException for any string that is not a
                            // constant name. Routes built in this graph use errorType.name, and
                            // the "GeneralError" fallback must also name a constant.
                            val errorTypeEnum = UnregisterPandoraFPErrorType.valueOf(errorType)
                            val errorMessage = getString(
                                when (errorTypeEnum) {
                                    // A Bluetooth connection error shows the not-updating text, a
                                    // network failure shows the network text, and every other
                                    // constant shows the unexpected-error text.
                                    UnregisterPandoraFPErrorType.UnregisteringBluetoothConnectionError -> R.string.settings_access_management_unlock_with_mobile_pandora_fingerprint_error_not_updating_text
                                    UnregisterPandoraFPErrorType.UnregisteringNetworkFailure -> R.string.settings_access_management_unlock_with_mobile_pandora_fingerprint_error_network_failure_text
                                    else -> R.string.settings_access_management_unlock_with_mobile_pandora_fingerprint_error_unexpected_error_text
                                }
                            )
                            // Try again closes the view model's Bluetooth connection before
                            // returning to the registered screen. navigate pushes a new entry onto
                            // the inner stack rather than popping back to the earlier one.
                            PandoraFingerprintErrorScreen(
                                errorText = errorMessage,
                                onTryAgainButtonPress = {
                                    viewModel.closeBluetoothConnection()
                                    navController?.navigate("UnregisterFingerprintRegistered")
                                },
                                onHelpButtonPress = { },
                                onNavigateUpUpButtonPress = {
                                    this@apply.findNavController().popBackStack()
                                    false
                                }
                            )
                        }
                    }
                }
            }
        }
    }

    companion object {
        /**
         * The placeholder name must match the navArgument key and the key read back in the error
         * route, or the argument falls back to its default.
         */
        const val UNREGISTER_ERROR_ROUTE = "UnregisterFingerprintError/{unregister_error_type}"
    }
}
