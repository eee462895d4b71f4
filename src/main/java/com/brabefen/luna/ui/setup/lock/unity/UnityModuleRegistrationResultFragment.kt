/*
 * Reads the result flag and lock id from its navigation arguments and draws one of two Compose
 * screens inside MainTheme. Done on the success screen finishes the hosting activity. Try again on
 * the failure screen navigates to the registration check with the same lock id and
 * retryShouldShowError set to true.
 */
package com.brabefen.luna.ui.setup.lock.unity

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.res.stringResource
import androidx.navigation.fragment.findNavController
import com.brabefen.luna.R
import com.brabefen.luna.ui.BaseFragment
import com.brabefen.luna.ui.common.ErrorScreen
import com.brabefen.luna.ui.common.SingleButtonInformationScreen
import com.pelnetro.design.theme.MainTheme
import dagger.hilt.android.AndroidEntryPoint

/**
 * The end of a Unity module's registration: on success the flow ends with RESULT_OK; on failure
 * the user may check the registration again (showing the error if it fails once more).
 */
@AndroidEntryPoint
class UnityModuleRegistrationResultFragment : BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // requireArguments throws if the fragment was started without arguments.
        val args = UnityModuleRegistrationResultFragmentArgs.fromBundle(requireArguments())
        // The view is a ComposeView built in code, so no layout is inflated.
        return ComposeView(requireContext()).apply {
            setContent {
                MainTheme {
                    if (args.isSuccessResult) {
                        SingleButtonInformationScreen(
                            title = stringResource(R.string.device_registration),
                            infoMessage = stringResource(R.string.device_registration_completed),
                            primaryButtonText = stringResource(R.string.done),
                            onPrimaryButtonClick = ::finishRegistration,
                        )
                    } else {
                        // Shown whenever isSuccessResult is false.
                        ErrorScreen(
                            title = stringResource(R.string.title_device_registration_failed),
                            message = stringResource(R.string.body_device_registration_failed),
                            primaryButtonText = stringResource(R.string.try_again),
                            onPrimaryButtonClick = { checkAgain(args.lockId) },
                        )
                    }
                }
            }
        }
    }

    /**
     * Ends the whole activity, not just this destination, so the activity's caller receives
     * RESULT_OK.
     */
    private fun finishRegistration() {
        requireActivity().apply {
            setResult(Activity.RESULT_OK)
            finish()
        }
    }

    /**
     * The lock id is passed on unchanged, even when it is null.
     */
    private fun checkAgain(lockId: String?) {
        findNavController().navigate(
            UnityModuleRegistrationResultFragmentDirections.actionResultToCheckRegistration()
                .setLockId(lockId)
                .setRetryShouldShowError(true)
        )
    }
}
