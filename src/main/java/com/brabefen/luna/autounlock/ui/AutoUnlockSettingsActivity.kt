/*
 * Shows one lock's Auto-Unlock switch. onCreate reads the lock id and the auto-open flag from the
 * intent built by createIntent, and picks the title shown in the header and on the switch.
 * onResume reloads the stored DeviceLocation each time, so the switch reflects changes made in the
 * wizard once this screen comes back.
 */
package com.brabefen.luna.autounlock.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.brabefen.luna.R
import com.brabefen.luna.database.DeviceLocation
import com.brabefen.luna.databinding.ActivityAutoUnlockSettingsBinding
import com.brabefen.luna.framework.BaseActivity
import com.brabefen.luna.model.Lock
import dagger.hilt.android.AndroidEntryPoint

/**
 * Auto-Unlock (or Auto-Open, for a lock that opens its door) of a lock whose location is set: the
 * switch turns it on or off for the stored location, and the wizard sets the location up again.
 */
@AndroidEntryPoint
class AutoUnlockSettingsActivity : BaseActivity() {

    private lateinit var binding: ActivityAutoUnlockSettingsBinding
    private lateinit var lockId: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Calling finish() in onCreate makes the system skip onResume, so the unset lateinit
        // fields are never read.
        lockId = intent.getStringExtra(LOCK_EXTRA) ?: return finish()
        val autoOpen = intent.getBooleanExtra(AUTO_OPEN_EXTRA, false)
        binding = ActivityAutoUnlockSettingsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        val title = getString(if (autoOpen) R.string.auto_open_status else R.string.auto_unlock_type_auto_unlock)
        binding.autoUnlockSettingsActionBar.headerActionBarTitle.text = title
        binding.autoUnlockSettingsActionBar.headerBackButtonRipple.setOnClickListener { finish() }
        binding.autoUnlockSettingsSwitch.text = title
        binding.autoUnlockSettingsSetupAgain.setOnClickListener {
            startActivity(Intent(this, AutoUnlockWizardActivity::class.java).putExtra(LOCK_EXTRA, lockId))
        }
    }

    override fun onResume() {
        super.onResume()
        val location = DeviceLocation.ofDevice(lockId)
        // The listener is detached first, or setting isChecked would fire it and write the stored
        // value back.
        binding.autoUnlockSettingsSwitch.setOnCheckedChangeListener(null)
        binding.autoUnlockSettingsSwitch.isChecked = location?.hasAutoUnlockEnabled() == true
        // Without a stored location the switch is off and cannot be changed.
        binding.autoUnlockSettingsSwitch.isEnabled = location != null
        // The location is reloaded on each toggle instead of reusing the one read above; if it has
        // been removed since, nothing is saved.
        binding.autoUnlockSettingsSwitch.setOnCheckedChangeListener { _, enabled ->
            DeviceLocation.ofDevice(lockId)?.apply { enableAutoUnlock(enabled) }?.save()
        }
    }

    companion object {
        private const val LOCK_EXTRA = "com.brabefen.lock_extras_key"
        private const val AUTO_OPEN_EXTRA = "auto_open_key"

        @JvmStatic
        fun createIntent(context: Context, lock: Lock, autoOpen: Boolean): Intent =
            Intent(context, AutoUnlockSettingsActivity::class.java)
                .putExtra(LOCK_EXTRA, lock.id)
                .putExtra(AUTO_OPEN_EXTRA, autoOpen)
    }
}
