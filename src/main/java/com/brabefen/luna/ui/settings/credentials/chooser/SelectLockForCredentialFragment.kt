/*
 * Shows the locks a credential can be assigned to and moves the user to the next step of the flow
 * once one is chosen. The credential type from the navigation arguments picks the title text, and
 * the lock list comes from a view model shared across the activity. Picking a row in the adapter
 * calls back into this fragment, which stores the choice and enables Continue. Continue first runs
 * a schedule check, may ask for confirmation in a dialog, then asks the view model for the next
 * step and navigates. Continue stays disabled while a check or step request is running and is
 * enabled again on failure or cancel.
 */
package com.brabefen.luna.ui.settings.credentials.chooser

import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import androidx.navigation.Navigation
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.brabefen.luna.R
import com.brabefen.luna.databinding.FragmentSelectCredentialLockBinding
import com.brabefen.luna.model.Lock
import com.brabefen.luna.model.credential.CredentialType
import com.brabefen.luna.model.livedata.Status
import com.brabefen.luna.orchestra.util.lockchooser.model.adapter.LockChooserAdapter
import com.brabefen.luna.utils.AuResult
import com.brabefen.luna.utils.libextensions.Lunabar
import com.afollestad.materialdialogs.MaterialDialog
import com.google.android.material.snackbar.Snackbar
import dagger.hilt.android.AndroidEntryPoint
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Hilt injects this fragment, and it is the callback target that LockChooserAdapter calls when a
 * row is chosen.
 */
@AndroidEntryPoint
class SelectLockForCredentialFragment :
        Fragment(),
        LockChooserAdapter.Callbacks {

    lateinit var lockList: RecyclerView
    lateinit var titleMessage: TextView
    lateinit var continueButton: TextView
    /**
     * Scoped to the activity, so the chosen lock is kept when other fragments of the same activity
     * use this view model.
     */
    private val viewModel: SelectLockForCredentialViewModel by activityViewModels()
    /**
     * Supplies the first and last name passed to fingerprint registration; a missing user gives
     * empty strings.
     */
    val contactViewModel: SelectCredentialContactViewModel by activityViewModels()
    lateinit var coordinatorLayout: CoordinatorLayout
    /**
     * Set only when the lock list observer gets data, so the adapter exists before any row can
     * call onLockSelected.
     */
    lateinit var lockChooserAdapter: LockChooserAdapter

    companion object {
        val LOG: Logger = LoggerFactory.getLogger(SelectLockForCredentialFragment::class.java)
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)
        // The view is not attached here because the fragment manager adds the returned root
        // itself.
        val binding = FragmentSelectCredentialLockBinding.inflate(inflater, container, false)
        this.lockList = binding.chooseLockList
        this.continueButton = binding.selectCredentialLockContinue
        this.coordinatorLayout = binding.coordinatorLayoutF
        this.titleMessage = binding.selectCredentialLockTitleMessage

        // Register Listeners
        binding.selectCredentialLockContinue.setOnClickListener {
            onContinueClicked(it)
        }

        return binding.root
    }

    /**
     * The previous position is read before setSelectLock stores the new lock, so only the old row
     * is redrawn to clear its mark.
     */
    override fun onLockSelected(lock: Lock) {
        // Update previous item
        viewModel.lastSelectPosition(lock)?.let {
            lockChooserAdapter?.notifyItemChanged(it)
        }
        viewModel.setSelectLock(lock = lock)
        // Continue becomes usable once any lock has been picked.
        continueButton.isEnabled = true
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        lockList.layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.VERTICAL,false)
        // Add line between each list item
        val dividerItemDecoration = DividerItemDecoration(
            requireContext(),
            DividerItemDecoration.VERTICAL
        )
        val draw =
            resources.getDrawable(R.drawable.li_divider_light_emphasis)
        // Throws if the divider drawable cannot be loaded.
        dividerItemDecoration.setDrawable(draw!!)
        lockList.addItemDecoration(dividerItemDecoration)
        // With no arguments, no title is set and no list is observed.
        arguments?.let {
            val args = SelectLockForCredentialFragmentArgs.fromBundle(it)

            // RF and FINGER differ only in the title string; any other type logs an error and
            // leaves the list empty.
            when (args.comBrabefenCredentialExtrasTypeKey) {
                CredentialType.RF -> {
                    val ss = SpannableString(getString(R.string.select_credential_lock_title_message_rf))
                    // Colors only the last character of the title. For a 20-character title the
                    // span covers index 19 to 20. The string needs at least one character or the
                    // range is invalid.
                    ss.setSpan(ForegroundColorSpan(resources.getColor(R.color.colorLightEmphasis)), ss.length - 1, ss.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    titleMessage.text = ss

                    // Tied to the view lifecycle, so updates stop when the view is destroyed; each
                    // emission with data replaces the adapter.
                    viewModel.getSelectLockList().observe(viewLifecycleOwner, Observer { result ->
                        if (result.data != null) {
                            lockList.layoutManager = LinearLayoutManager(requireContext())
                            lockChooserAdapter = LockChooserAdapter(result.data,this@SelectLockForCredentialFragment)
                            lockList.adapter = lockChooserAdapter
                        } else {
                            // Continue stays disabled when no data arrives. Only the ERROR status
                            // is logged; other empty results pass silently.
                            continueButton.isEnabled = false
                            if (result.status == Status.ERROR) {
                                LOG.error(result.message)
                            }
                        }
                    })


                }
                CredentialType.FINGER -> {
                    val ss = SpannableString(getString(R.string.select_credential_lock_title_message))
                    ss.setSpan(ForegroundColorSpan(resources.getColor(R.color.colorLightEmphasis)), ss.length - 1, ss.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    titleMessage.text = ss

                    viewModel.getSelectLockList().observe(viewLifecycleOwner, Observer { result ->
                        if (result.data != null) {
                            lockList.layoutManager = LinearLayoutManager(requireContext())
                            lockChooserAdapter = LockChooserAdapter(result.data,this@SelectLockForCredentialFragment)
                            lockList.adapter = lockChooserAdapter
                        } else {
                            continueButton.isEnabled = false
                            if (result.status == Status.ERROR) {
                                LOG.error(result.message)
                            }
                        }
                    })
                }
                else -> LOG.error("credential type invalid")
            }
        }
    }

    private fun onContinueClicked(view: View) {
        // Disabled first so repeated taps cannot start a second check while one is running.
        continueButton.isEnabled = false
        viewModel.checkSchedulePerUser().observe(viewLifecycleOwner) { r ->
            when (r) {
                is AuResult.Success -> {
                    // A true result moves on at once; false shows a confirmation dialog first.
                    if (r.value) {
                        proceedToNext()
                    } else {
                        showLeaveDialog()
                    }
                }

                is AuResult.Failure -> {
                    // Enabled again so the user can retry after the error message.
                    continueButton.isEnabled = true
                    Lunabar.with(coordinatorLayout)
                            .message(R.string.access_management_assign_credentials_error)
                            .duration(Snackbar.LENGTH_SHORT)
                            .show()
                }
            }
        }
    }

    /**
     * Asks the view model for the next step and navigates with the returned navigation host and
     * destination.
     */
    fun proceedToNext() {
        viewModel.next().observe(viewLifecycleOwner) { r ->
            when (r) {
                is AuResult.Success -> {
                    // Fingerprint-only access goes straight to fingerprint registration
                    if (r.value.isExternalFingerprintOnlyAccess()) {
                        // This branch passes the lock id, an empty user state and the contact's
                        // names straight to fingerprint registration.
                        val lockId = r.value.getLockId()
                        val userState =
                                ""
                        val navAction = SelectLockForCredentialFragmentDirections.actionSelectCredentialLockToAccessManagementPandoraFingerprintRegister(
                                lockId,
                                userState,
                                contactViewModel.user.value?.firstName ?: "",
                                contactViewModel.user.value?.lastName ?: ""
                        )
                        // The nav controller is found by the view id from getNavigationContent, so
                        // navigation runs in that host rather than this fragment's own.
                        Navigation.findNavController(requireActivity(), r.value.getNavigationContent()).navigate(navAction)
                    } else {
                        // Notify the lock selection and navigate to the next step
                        viewModel.notifySelectLock()
                        // notifySelectLock is called only on this branch; the fingerprint-only
                        // branch navigates without it.
                        Navigation.findNavController(requireActivity(), r.value.getNavigationContent()).navigate(r.value.getNavigationRes())
                    }
                    // Enabled again after navigating, so the button works if the user comes back
                    // to this screen.
                    continueButton.isEnabled = true
                }
                is AuResult.Failure -> {
                    continueButton.isEnabled = true
                    Lunabar.with(coordinatorLayout)
                            .message(R.string.access_management_assign_credentials_error)
                            .duration(Snackbar.LENGTH_SHORT)
                            .show()
                        }
            }
        }
    }

    /**
     * Continue stays disabled while the dialog is open. Confirming proceeds to the next step, and
     * cancelling or dismissing enables the button again.
     */
    fun showLeaveDialog() {
        MaterialDialog.Builder(requireActivity())
                .title(R.string.leave_flow_dialog_title)
                .content(R.string.leave_flow_remove_external_fingerprint_dialog_content)
                .positiveText(R.string.dialog_continue)
                .negativeText(R.string.dialog_cancel)
                .onPositive { _, _ ->
                    // Proceed with next
                    proceedToNext()
                }
                .onNegative { _, _ ->
                    continueButton.isEnabled = true
                }
                .cancelListener { continueButton.isEnabled = true }
                .show()
    }
}
