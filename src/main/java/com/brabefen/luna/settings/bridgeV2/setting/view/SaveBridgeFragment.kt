/*
 * Tapping the button runs removeLock. removeLock reads the stored lock, asks the bridge repository
 * to drop it from the bridge, and then either finishes the hosting activity or shows an error. The
 * button stays disabled for the whole attempt, so a second tap cannot start a parallel request.
 * The work runs in a coroutine tied to the view's lifecycle.
 */
package com.brabefen.luna.settings.bridgeV2.setting.view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.brabefen.luna.R
import com.brabefen.luna.databinding.FragmentSaveBridgeBinding
import com.brabefen.luna.repository.LockRepository
import com.brabefen.luna.repository.bridge.BridgeRepository
import com.brabefen.luna.utils.AuResult
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.launch

/** The lock taken off its bridge, once confirmed: the cloud drops it from the bridge and the phone forgets the pair. */
@AndroidEntryPoint
class SaveBridgeFragment : Fragment() {

    @Inject
    lateinit var bridgeRepository: BridgeRepository

    @Inject
    lateinit var lockRepository: LockRepository

    private lateinit var binding: FragmentSaveBridgeBinding

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentSaveBridgeBinding.inflate(inflater, container, false)
        binding.saveBridgeRemove.setOnClickListener { removeLock() }
        return binding.root
    }

    /** The settings close once the lock is off the bridge; a failure says so and the button may be tapped again. */
    private fun removeLock() {
        // Both keys come from BridgeSettingFragment's bundle. A missing one becomes an empty id
        // instead of a crash here.
        val lockId = requireArguments().getString("lockId").orEmpty()
        val bridgeId = requireArguments().getString("bridgeId").orEmpty()
        binding.saveBridgeRemove.isEnabled = false
        binding.saveBridgeError.visibility = View.GONE
        viewLifecycleOwner.lifecycleScope.launch {
            val lock = lockRepository.coLockFromDB(lockId)
            // A lock missing from the local database becomes a Failure without any request to the
            // cloud, so the user sees the same error as for a failed request.
            val result = if (lock == null) AuResult.Failure(IllegalStateException("Lock $lockId is not stored"))
                else bridgeRepository.deleteLockFromBridge(bridgeId, lockId, lock)
            // Success finishes the whole activity, not just this page.
            when (result) {
                is AuResult.Success -> requireActivity().finish()
                is AuResult.Failure -> {
                    binding.saveBridgeError.setText(R.string.bridge_remove_lock_error)
                    binding.saveBridgeError.visibility = View.VISIBLE
                    // The button is re-enabled only on failure. On success the activity is
                    // finishing, so the button stays off.
                    binding.saveBridgeRemove.isEnabled = true
                }
            }
        }
    }
}
