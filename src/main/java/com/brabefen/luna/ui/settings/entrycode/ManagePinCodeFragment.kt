/*
 * Hosts the entry-code input in a ComposeView, backed by its own EntryCodeViewModel. That view
 * model is built from the fragment arguments and from the user held by the activity-scoped
 * ManageEntryCodeViewModel. The arguments come from newInstance, and the inside-door PIN type
 * switches both the view model's access type and the title. When the view model reports
 * SaveEntryCode, the fragment sets the current user again and pops itself off the back stack.
 */
package com.brabefen.luna.ui.settings.entrycode

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ComposeView
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import com.brabefen.luna.R
import com.brabefen.luna.model.Lock
import com.brabefen.luna.model.credential.CredentialType
import com.brabefen.luna.ui.BaseFragment
import com.brabefen.luna.ui.common.universal.setup.entryCode.CreateEntryCodeInputScreen
import com.brabefen.luna.ui.settings.accessManagement.entrycode.EntryCodeViewModel
import com.brabefen.luna.ui.settings.accessManagement.entrycode.EntryCodeViewModelFactory
import com.brabefen.luna.ui.settings.accessManagement.model.AccessControlModelType
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.brabefen.luna.viewmodel.ManageEntryCodeViewModel
import com.pelnetro.design.theme.MainTheme
import dagger.hilt.android.AndroidEntryPoint
import dagger.hilt.android.lifecycle.withCreationCallback

/**
 * The user's PIN (or inside-door PIN) on one lock, set through the entry-code page's input: the user is the one the
 * access page handed to [ManageEntryCodeViewModel]. A saved code sends the user again, so the access page reloads
 * the user's codes, and the page closes.
 */
@AndroidEntryPoint
class ManagePinCodeFragment : BaseFragment() {

    /**
     * Scoped to the activity, so this is the instance the activity and its other fragments share,
     * and user holds what was set there.
     */
    private val access by activityViewModels<ManageEntryCodeViewModel>()

    /**
     * Created lazily on first use, and the user id is read from access at that moment. If no user
     * is set yet, an empty user id is passed; a missing lock id likewise becomes empty.
     */
    private val viewModel by viewModels<EntryCodeViewModel>(extrasProducer = {
        val args = requireArguments()
        defaultViewModelCreationExtras.withCreationCallback<EntryCodeViewModelFactory> {
            // isLocalLockUser is the inverse of the invite-flow flag, so isInviteFlow = true gives
            // false.
            it.create(
                isFromLockTab = false,
                lockId = args.getString(ARG_LOCK_ID).orEmpty(),
                userId = access.user.value?.userID.orEmpty(),
                isLocalLockUser = !args.getBoolean(ARG_INVITE_FLOW),
                accessControlModelType = if (credentialType() == CredentialType.INSIDE_DOOR_PIN) {
                    AccessControlModelType.TYPE_INSIDE_DOOR_PIN
                } else {
                    AccessControlModelType.TYPE_ENTRYCODE
                }
            )
        }
    })

    /**
     * Null when no type was passed; any type other than INSIDE_DOOR_PIN, null included, is treated
     * as a regular entry code.
     */
    private fun credentialType() = requireArguments().getSerializable(ARG_CREDENTIAL_TYPE) as CredentialType?

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Observed with the fragment's own lifecycle rather than the view's. Reading viewModel
        // here also creates the view model during onCreate.
        viewModel.viewState.observe(this) { state ->
            if (state is ViewModelResult.Success && state.value is EntryCodeViewModel.ViewState.SaveEntryCode) {
                // When no user is held, setUser is skipped, but the page still pops.
                access.user.value?.let(access::setUser)
                parentFragmentManager.popBackStack()
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        ComposeView(requireContext()).apply {
            setContent {
                MainTheme {
                    // codeLength is the upper bound of pinLengthRange once the lock is loaded,
                    // else DEFAULT_PIN_LENGTH. onSubmit passes the entered code to saveEntryCode,
                    // and back pops this page without saving.
                    CreateEntryCodeInputScreen(
                        viewModel = viewModel,
                        titleRes = if (credentialType() == CredentialType.INSIDE_DOOR_PIN) {
                            R.string.access_cell_handle_code
                        } else {
                            R.string.access_cell_pin_code
                        },
                        confirmTitleRes = R.string.btn_re_enter_credential,
                        mismatchErrorRes = R.string.toast_message_password_does_not_match,
                        codeLength = if (viewModel.isLockInitialized()) viewModel.pinLengthRange.second
                        else EntryCodeViewModel.DEFAULT_PIN_LENGTH,
                        onSubmit = { code: String -> viewModel.saveEntryCode(code) },
                        onBack = { parentFragmentManager.popBackStack() }
                    )
                }
            }
        }

    companion object {
        private const val ARG_LOCK_ID = "lockID"
        private const val ARG_INVITE_FLOW = "isInviteFlow"
        private const val ARG_ENTRY_CODE_ONLY_INVITE_FLOW = "isEntryCodeOnlyInviteFlow"
        private const val ARG_CREDENTIAL_TYPE = "credentialType"

        /**
         * Builds the only arguments this fragment reads; credentialType may be null and is stored
         * as a null Serializable.
         */
        @JvmStatic
        fun newInstance(lock: Lock, isInviteFlow: Boolean, isEntryCodeOnlyInviteFlow: Boolean, credentialType: CredentialType?) =
            ManagePinCodeFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_LOCK_ID, lock.getID())
                    putBoolean(ARG_INVITE_FLOW, isInviteFlow)
                    putBoolean(ARG_ENTRY_CODE_ONLY_INVITE_FLOW, isEntryCodeOnlyInviteFlow)
                    putSerializable(ARG_CREDENTIAL_TYPE, credentialType)
                }
            }
    }
}
