/*
 * Shows a Compose screen for picking a lock, then opens the enrollment flow for the credential
 * type given in the navigation arguments. The selected lock and the lock list come from a view
 * model scoped to the host activity, so this selection state outlives the fragment and is shared
 * with that activity. Taps on a lock go through onLockSelected into the view model, and the Next
 * button reads the stored lock back to choose a destination. If the host activity implements the
 * listener interface, it is asked to show the toolbar on resume and to hide it after navigation.
 */
package com.brabefen.luna.ui.settings.credentials.chooser.v2

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.platform.ComposeView
import androidx.fragment.app.activityViewModels
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import com.brabefen.luna.R
import com.brabefen.luna.model.Lock
import com.brabefen.luna.model.User
import com.brabefen.luna.model.credential.CredentialType
import com.brabefen.luna.orchestra.util.lockchooser.model.adapter.LockChooserAdapter
import com.brabefen.luna.ui.settings.accessManagement.interactiveCredential.model.RegisterInteractiveCredentialUser
import com.brabefen.luna.ui.settings.accessManagement.register400BioFingerprint.Register400BioFingerprintFlow
import com.brabefen.luna.ui.settings.credentials.chooser.OnRegisterCredentialActivityListener
import com.brabefen.luna.ui.settings.credentials.chooser.SelectLockForCredentialViewModel
import dagger.hilt.android.AndroidEntryPoint
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * The fragment sets up the Select Lock For Credential UI, for providing different credential types.
 */
@AndroidEntryPoint
class SelectLockForCredentialFragmentV2 : Hilt_SelectLockForCredentialFragmentV2(), LockChooserAdapter.Callbacks {

    companion object {
        val LOG: Logger = LoggerFactory.getLogger(SelectLockForCredentialFragmentV2::class.java.simpleName)
    }

    /**
     * The credential type in these arguments sets both the screen title and the navigation target;
     * the first and last names are used only for face and palm.
     */
    val navArgs by navArgs<SelectLockForCredentialFragmentV2Args>()
    private var listener: OnRegisterCredentialActivityListener? = null
    /**
     * Scoped to the activity rather than this fragment, so a selection made here stays in that
     * shared view model after the fragment is gone.
     */
    private val viewModel: SelectLockForCredentialViewModel by activityViewModels()

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host activity may implement OnRegisterCredentialActivityListener
        this.listener = context as? OnRegisterCredentialActivityListener
    }

    override fun onDetach() {
        super.onDetach()
        // Dropping the reference means the fragment holds no activity after detaching, and the
        // null-safe calls elsewhere become no-ops.
        this.listener = null
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so the toolbar is shown again when the user comes back from the
        // enrollment screen, which hid it.
        listener?.onShowToolbar()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)

        return ComposeView(requireContext()).apply {
            setContent {
                // collectAsState makes the content recompose whenever either flow emits, so the
                // list and the highlighted lock follow the view model.
                val lockSelected = viewModel.selectLockFlow.collectAsState().value
                val lockList = viewModel.selectLockListFlow.collectAsState().value

                // For example, FACE gives the face label and PALM the palm label, while FINGER or
                // any other type falls through to the fingerprint label.
                val titleForSecondScreen = when (navArgs.comBrabefenCredentialExtrasTypeKey) {
                    CredentialType.FACE -> getString(R.string.label_enroll_face)
                    CredentialType.PALM -> getString(R.string.label_enroll_palm)
                    else -> getString(R.string.label_enroll_fingerprint)
                }

                SelectLockForCredentialScreen(
                    titleForScreen = titleForSecondScreen,
                    lockList = lockList,
                    selectedLock = lockSelected,
                    onLockSelected = ::onLockSelected,
                    onNextClicked = {
                        navigateForSelectedLock()
                    }
                )
            }
        }
    }

    private fun navigateForSelectedLock() {
        // If the view model holds no selected lock, Next does nothing: there is no navigation, and
        // the toolbar stays visible.
        viewModel.selectLock.value?.let { lock ->
            when (navArgs.comBrabefenCredentialExtrasTypeKey) {
                CredentialType.FINGER -> {
                    // Fingerprint enrollment always uses the current user's ID, a false flag and
                    // the INVITE_NEW_GUEST flow, whatever names were passed in.
                    val action = SelectLockForCredentialFragmentV2Directions
                        .actionSelectLockToRegisterFingerprint(
                            lock.id,
                            User.currentUser().userID,
                            false,
                            Register400BioFingerprintFlow.INVITE_NEW_GUEST
                        )
                    findNavController().navigate(action)
                }

                CredentialType.FACE, CredentialType.PALM -> {
                    // Face and palm share one destination, so the credential type is passed along
                    // to tell them apart.
                    val action = SelectLockForCredentialFragmentV2Directions
                        .actionSelectCredentialLockV2ToRegisterFace(
                            lock.id,
                            RegisterInteractiveCredentialUser.InvitedUser(
                                navArgs.comBrabefenExtrasKeyFirstName,
                                navArgs.comBrabefenExtrasKeyLastName
                            ),
                            navArgs.comBrabefenCredentialExtrasTypeKey
                        )
                    findNavController().navigate(action)
                }

                else -> {
                    // Other credential types only produce a log entry and do not navigate.
                    LOG.info("Cases that do not care:{}", navArgs.comBrabefenCredentialExtrasTypeKey)
                }
            }

            // Runs after every branch, including the log-only one, so the toolbar is hidden
            // whenever a lock was selected, even without navigation.
            listener?.onHideToolbar()
        }
    }

    override fun onLockSelected(lock: Lock) {
        // The lock is stored before notify is called, so the notification runs with the new lock
        // already set.
        viewModel.setSelectLock(lock)
        viewModel.notifySelectLock()
    }
}
