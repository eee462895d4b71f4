/*
 * Offers a lock's two ways of unlocking without a tap and opens the chosen screen. The lock id is
 * read from the intent extra that createIntent fills, and the activity closes at once when the id
 * is missing. The Auto-Unlock choice looks up the lock and its location only when tapped, so it
 * follows the state at that moment.
 */
package com.brabefen.luna.ui.settings.autoUnlockTypeSelection

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.brabefen.luna.R
import com.brabefen.luna.autounlock.ui.AutoUnlockSettingsActivity
import com.brabefen.luna.autounlock.ui.AutoUnlockWizardActivity
import com.brabefen.luna.database.DeviceLocation
import com.brabefen.luna.databinding.ActivityAutoUnlockTypeSelectionBinding
import com.brabefen.luna.framework.BaseActivity
import com.brabefen.luna.repository.LockRepository
import com.brabefen.luna.ui.settings.scheduledLockUnLock.unlockAtATime.UnlockAtTimeActivity
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject

/**
 * For a lock that has both, the choice between Auto-Unlock (its settings once the lock's location
 * has it on, else its wizard) and unlocking at a set time.
 */
@AndroidEntryPoint
class AutoUnlockTypeSelectionActivity : BaseActivity() {

    @Inject
    lateinit var lockRepository: LockRepository

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // finish is called before any layout is set, so an intent without an id leaves an empty
        // activity that closes.
        val lockId = intent.getStringExtra(LOCK_EXTRA) ?: return finish()
        val binding = ActivityAutoUnlockTypeSelectionBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.autoUnlockTypeActionBar.headerActionBarTitle.text = getString(R.string.auto_unlock_type_title)
        binding.autoUnlockTypeActionBar.headerBackButtonRipple.setOnClickListener { finish() }
        binding.autoUnlockTypeAutoUnlock.setOnClickListener {
            val lock = lockRepository.lockFromDB(lockId)
            // Settings open only when the lock is in the database and its location reports
            // Auto-Unlock on. A missing lock, a missing location or Auto-Unlock being off all lead
            // to the wizard, which receives only the id.
            if (lock != null && DeviceLocation.ofDevice(lockId)?.hasAutoUnlockEnabled() == true) {
                startActivity(AutoUnlockSettingsActivity.createIntent(this, lock, false))
            } else {
                startActivity(Intent(this, AutoUnlockWizardActivity::class.java).putExtra(LOCK_EXTRA, lockId))
            }
        }
        binding.autoUnlockTypeUnlockAtATime.setOnClickListener {
            startActivity(UnlockAtTimeActivity.createIntent(this, lockId))
        }
    }

    companion object {
        /**
         * The same key carries this activity's own id and the id it hands to the wizard.
         */
        private const val LOCK_EXTRA = "com.brabefen.lock_extras_key"

        @JvmStatic
        fun createIntent(context: Context, lock: com.brabefen.luna.model.Lock): Intent =
            Intent(context, AutoUnlockTypeSelectionActivity::class.java).putExtra(LOCK_EXTRA, lock.id)
    }
}
