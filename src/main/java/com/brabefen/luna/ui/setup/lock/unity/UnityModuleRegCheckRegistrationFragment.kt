/*
 * Shows the loading step that checks whether a lock's module is registered, then routes to the
 * next screen. It reads the lock id and clear flag from its navigation arguments and observes the
 * result of an activity-scoped view model. RegistrationSuccess goes to the result screen as a
 * success. ShowRegistrationInstruction goes to the instructions with the lock id and flag, and a
 * failure is logged and goes to the result screen as a failure. The view model is built from
 * fields set in onCreateView, so those fields must be assigned before its first access.
 */
package com.brabefen.luna.ui.setup.lock.unity

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.activityViewModels
import androidx.navigation.Navigation
import base.BaseFragment
import com.brabefen.luna.analytics.setupDevicesEvent.SetupDevicesFlowAnalytic
import com.brabefen.luna.analytics.setupDevicesEvent.model.EventId
import com.brabefen.luna.analytics.setupDevicesEvent.model.PageTracking
import com.brabefen.luna.databinding.FragmentUnityModuleRegCheckRegistrationBinding
import com.brabefen.luna.utils.AuResult
import com.quabevan.Logger
import com.quabevan.LoggerFactory
import dagger.hilt.android.AndroidEntryPoint
import dagger.hilt.android.lifecycle.withCreationCallback

@AndroidEntryPoint
class UnityModuleRegCheckRegistrationFragment : BaseFragment() {

    var lockId: String? = null
    private var clearExistingEntryCodes: Boolean = false

    /**
     * The instance belongs to the activity, so the creation callback runs only on first creation
     * and reads lockId and clearExistingEntryCodes as they stand at that moment.
     */
    private val viewModel by activityViewModels<UnityModuleRegistrationViewModel>(
        extrasProducer = {
            defaultViewModelCreationExtras.withCreationCallback<UnityModuleRegistrationViewModelFactory> { factory ->
                createViewModel(factory)
            }
        }
    )

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        val binding: FragmentUnityModuleRegCheckRegistrationBinding =
            FragmentUnityModuleRegCheckRegistrationBinding.inflate(inflater)

        val args = UnityModuleRegCheckRegistrationFragmentArgs.fromBundle(requireArguments())
        // Both fields are set before viewModel is first touched below, because that access runs
        // createViewModel, which reads them.
        this.lockId = args.lockId
        this.clearExistingEntryCodes = args.clearExistingEntryCodes
        // This is copied on every view creation, even when the shared view model already exists.
        viewModel.retryShouldShowError = args.retryShouldShowError

        return binding.root
    }

    override fun onStart() {
        super.onStart()
        // The page start logged here is paired with the duration event logged in onStop.
        SetupDevicesFlowAnalytic.logEventPageStart(
            PageTracking.CHECK_MODULE_REGISTRATION_PAGE,
            EventId.CHECK_MODULE_REGISTRATION_LOADING_PAGE
        )
    }

    override fun onStop() {
        super.onStop()
        SetupDevicesFlowAnalytic.logEventPageDuration(
            PageTracking.CHECK_MODULE_REGISTRATION_PAGE,
            EventId.CHECK_MODULE_REGISTRATION_LOADING_DURATION
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The observer is bound to the view lifecycle, so no navigation is attempted after the
        // view is destroyed.
        viewModel.beginModuleRegistration().observe(viewLifecycleOwner) { result ->
            when (result) {
                is AuResult.Success -> when (result.value) {
                    UnityModuleRegistrationState.RegistrationSuccess -> navigateToSuccessResult(view)
                    UnityModuleRegistrationState.ShowRegistrationInstruction -> navigateToInstructions(view)
                }
                is AuResult.Failure -> {
                    // Every failure, whatever its error, takes the same route to the failure
                    // result.
                    LOG.error("Error Performing Module Registration due to ${result.error}")
                    navigateToFailureResult(view)
                }
            }
        }
    }

    private fun navigateToSuccessResult(view: View) {
        val navController = Navigation.findNavController(view)
        // Only the success flag is set here; the lock id is left unset for this route.
        val navAction = UnityModuleRegCheckRegistrationFragmentDirections.actionCheckRegToResult()
            .setIsSuccessResult(true)

        navController.navigate(navAction)
    }

    private fun navigateToFailureResult(view: View) {
        val navController = Navigation.findNavController(view)
        // The lock id goes to the failure result.
        val navAction = UnityModuleRegCheckRegistrationFragmentDirections.actionCheckRegToResult()
            .setLockId(lockId)
            .setIsSuccessResult(false)

        navController.navigate(navAction)
    }

    private fun navigateToInstructions(view: View) {
        val navController = Navigation.findNavController(view)
        // The instructions screen gets both the lock id and the clear flag taken from this
        // fragment's arguments.
        val navAction =
            UnityModuleRegCheckRegistrationFragmentDirections.actionCheckRegToInstructions()
                .setLockId(lockId)
                .setClearExistingEntryCodes(clearExistingEntryCodes)

        navController.navigate(navAction)
    }

    /**
     * With the fields still at their defaults, this would pass null and false to the factory.
     */
    private fun createViewModel(factory: UnityModuleRegistrationViewModelFactory): UnityModuleRegistrationViewModel {
        return factory.create(this.lockId, this.clearExistingEntryCodes)
    }

    companion object {
        val LOG: Logger = LoggerFactory.getLogger(UnityModuleRegCheckRegistrationFragment::class.java)
    }
}
