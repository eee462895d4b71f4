/*
 * Hosts a registration flow inside one ComposeView. The fragment reads the lock, user and
 * credential type from its arguments, builds the view model from them, and runs an in-page
 * AnimatedNavHost whose pages all share that view model. The view model emits effects that an
 * EffectCollector turns into route changes. Each page content class calls back into the fragment
 * for credentialType, navigateBackOrFinish and openUri. The arguments must be assigned in
 * onCreateView before the composition first reads viewModel, because the view model factory reads
 * those lateinit fields.
 */
package com.brabefen.luna.ui.settings.accessManagement.interactiveCredential

import androidx.fragment.app.Fragment
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.ComposeView
import androidx.core.os.bundleOf
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.navigation.NavType
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import androidx.navigation.navArgument
import com.brabefen.luna.model.credential.CredentialType
import com.brabefen.luna.ui.animation.expandBottomToTopTransitionComposable
import com.brabefen.luna.ui.animation.expandDefaultTransitionComposable
import com.brabefen.luna.ui.settings.accessManagement.interactiveCredential.model.RegisterInteractiveCredentialUser
import com.brabefen.luna.ui.settings.accessManagement.interactiveCredential.viewmodel.RegisterInteractiveCredentialViewModel
import com.brabefen.luna.ui.settings.accessManagement.interactiveCredential.viewmodel.RegisterInteractiveCredentialViewModelFactory
import com.brabefen.luna.ui.settings.credentials.chooser.OnRegisterCredentialActivityListener
import com.google.accompanist.navigation.animation.AnimatedNavHost
import com.google.accompanist.navigation.animation.rememberAnimatedNavController
import dagger.hilt.android.AndroidEntryPoint
import dagger.hilt.android.lifecycle.withCreationCallback
import org.slf4j.Logger
import org.slf4j.LoggerFactory

@AndroidEntryPoint
/**
 * A fragment that uses Compose to display registration pages.
 *
 *
 * It effectively swaps out pages of registration for composable content rather than fragments.
 *
 *
 * An [OnRegisterCredentialActivityListener] hides the toolbar and finishes registration for invited users.
 */
class RegisterInteractiveCredentialAccessFragment : Fragment() {

    companion object {
        val LOG: Logger = LoggerFactory.getLogger(RegisterInteractiveCredentialAccessFragment::class.java)

        /**
         * Path-argument route that EffectCollector fills with an error type name, for example
         * ERROR/GENERAL.
         */
        private const val errorRoute = "ERROR/{register_credential_error_type}"

        fun createFragment(lockId: String,
                           user: RegisterInteractiveCredentialUser,
                           credentialType: CredentialType
        ): RegisterInteractiveCredentialAccessFragment {
            val fragment = RegisterInteractiveCredentialAccessFragment()
            fragment.arguments = bundleOf(
                "com.brabefen.lock_extras_key" to lockId,
                "com.brabefen.user_extras_key" to user,
                "com.brabefen.credential_extras_type_key" to credentialType
            )
            return fragment
        }
    }

    /**
     * Set only when the host activity implements the listener. Every use is null-safe, so with
     * another host the toolbar stays visible and invited users get no finish call.
     */
    private var listener: OnRegisterCredentialActivityListener? = null

    /**
     * Created lazily on first access through a Hilt assisted factory that receives lockId,
     * registerCredentialUser and credentialType. Accessing it before onCreateView has set those
     * fields throws UninitializedPropertyAccessException.
     */
    val viewModel: RegisterInteractiveCredentialViewModel by viewModels(
        extrasProducer = {
            defaultViewModelCreationExtras.withCreationCallback<RegisterInteractiveCredentialViewModelFactory> { factory ->
                factory.create(lockId, registerCredentialUser, credentialType)
            }
        }
    )

    private val navArgs: RegisterInteractiveCredentialAccessFragmentArgs by navArgs()

    private lateinit var registerCredentialUser: RegisterInteractiveCredentialUser

    private lateinit var lockId: String

    /**
     * Public because the page content classes and EffectCollector read it; assigned in
     * onCreateView.
     */
    lateinit var credentialType: CredentialType

    override fun onAttach(context: Context) {
        super.onAttach(context)
        listener = context as? OnRegisterCredentialActivityListener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        super.onCreateView(inflater, container, savedInstanceState)

        // Missing arguments fall back to an ExistingUser with an empty id, an empty lock id and
        // CredentialType.NONE. With that fallback, back navigation takes the ExistingUser path.
        registerCredentialUser =
            navArgs.comBrabefenUserExtrasKey ?: RegisterInteractiveCredentialUser.ExistingUser("")
        lockId =
            navArgs.comBrabefenLockExtrasKey ?: ""
        credentialType =
            navArgs.comBrabefenCredentialExtrasTypeKey ?: CredentialType.NONE

        // This ComposeView is also passed to PrepareScreenContent, whose back action looks up a
        // NavController from it.
        return ComposeView(requireContext()).apply {
            setContent {

                // This controller drives only the in-page pages. navigateBackOrFinish uses the
                // fragment's findNavController, which is a different controller.
                val navController = rememberAnimatedNavController()

                // Effects navigate the controller remembered just above. While the view is
                // below STARTED, collection stops and restarts once it is started again.
                LaunchedEffect(navController) {
                    viewLifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
                        viewModel.effect.collect(EffectCollector(this@RegisterInteractiveCredentialAccessFragment, navController))
                    }
                }

                AnimatedNavHost(navController = navController, startDestination = "PREPARE") {

                    // page content for PREPARE
                    expandDefaultTransitionComposable("PREPARE", listOf("GUIDE")) { navBackStackEntry ->
                        PrepareScreenContent(this@RegisterInteractiveCredentialAccessFragment, this@apply)
                            .Content(this, navBackStackEntry)
                    }

                    // page content for GUIDE
                    expandDefaultTransitionComposable("GUIDE", listOf("REGISTER")) { navBackStackEntry ->
                        GuideScreenContent(this@RegisterInteractiveCredentialAccessFragment)
                            .Content(this, navBackStackEntry)
                    }

                    // page content for REGISTER
                    expandDefaultTransitionComposable("REGISTER", listOf("COMPLETED")) { navBackStackEntry ->
                        RegisteringScreenContent(this@RegisterInteractiveCredentialAccessFragment)
                            .Content(this, navBackStackEntry)
                    }

                    // page content for COMPLETED
                    expandDefaultTransitionComposable("COMPLETED") { navBackStackEntry ->
                        CompleteScreenContent(this@RegisterInteractiveCredentialAccessFragment)
                            .Content(this, navBackStackEntry)
                    }

                    // page content for ERROR pages
                    expandBottomToTopTransitionComposable(
                        errorRoute,
                        arguments = listOf(
                            navArgument("register_credential_error_type") {
                                type = NavType.StringType
                                // BLE matches the fallback in ErrorPageContent, so both paths show
                                // the Bluetooth message when the type is absent.
                                defaultValue = "BLE"
                            },
                        )
                    ) { navBackStackEntry ->
                        ErrorPageContent(this@RegisterInteractiveCredentialAccessFragment)
                            .Content(this, navBackStackEntry)
                    }
                }
            }
        }
    }

    override fun onDetach() {
        super.onDetach()
        // Cleared on detach so the fragment no longer holds the activity it was attached to.
        listener = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs on each view creation, so the toolbar is hidden again whenever the view is
        // recreated.
        listener?.onHideToolbar()
    }

    fun navigateBackOrFinish() {
        // Existing users step back in the fragment's outer navigation. Invited users end through
        // the listener, and nothing happens if no listener is attached.
        when (registerCredentialUser) {
            is RegisterInteractiveCredentialUser.ExistingUser -> {
                try {
                    // findNavController throws IllegalStateException when this fragment is not
                    // inside a NavHostFragment, and that exception reaches the catch below.
                    findNavController().popBackStack()
                } catch (e: Exception) {
                    // Without a NavController, finish the hosting activity.
                    activity?.finish()
                }
            }
            is RegisterInteractiveCredentialUser.InvitedUser -> {
                listener?.onFinish()
            }
        }
    }

    fun openUri(uri: Uri) {
        // Throws ActivityNotFoundException when no installed app handles the URI.
        startActivity(Intent(Intent.ACTION_VIEW, uri))
    }
}
