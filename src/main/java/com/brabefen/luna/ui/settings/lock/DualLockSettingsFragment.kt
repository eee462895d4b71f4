/*
 * Builds a single-button alert that names the lock a dual lock is linked with. getInstance stores
 * the ids in the fragment arguments, and onCreateDialog reads the secondary id back and looks it
 * up through the injected LockRepository.
 */
package com.brabefen.luna.ui.settings.lock

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.brabefen.luna.R
import com.brabefen.luna.repository.LockRepository
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject

/** The lock a dual lock is linked with, by name (or id when this phone does not know it). */
@AndroidEntryPoint
class DualLockSettingsFragment : DialogFragment() {

    @Inject
    lateinit var lockRepository: LockRepository

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val linkedId = requireArguments().getString(ARG_SECONDARY_LOCK_ID)
        // Uses the stored lock's name when the database knows the id and the raw id when it does
        // not. When no id was passed, the name is empty.
        val linkedName = lockRepository.lockFromDB(linkedId)?.name ?: linkedId.orEmpty()
        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.dual_lock_settings_title)
            .setMessage(getString(R.string.dual_lock_settings_linked_with, linkedName))
            .setPositiveButton(R.string.close, null)
            .create()
    }

    companion object {
        private const val ARG_LOCK_ID = "lockId"
        private const val ARG_SECONDARY_LOCK_ID = "secondaryLockId"

        @JvmStatic
        fun getInstance(lockId: String, secondaryLockId: String?): DualLockSettingsFragment =
            DualLockSettingsFragment().apply {
                // Arguments survive the system recreating the fragment, which fields do not.
                arguments = Bundle().apply {
                    putString(ARG_LOCK_ID, lockId)
                    putString(ARG_SECONDARY_LOCK_ID, secondaryLockId)
                }
            }
    }
}
