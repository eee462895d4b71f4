/*
 * Reads the lock whose id the intent carries from the database and shows one line of text. When
 * the lock's Z-Wave flag is set, the text is a message naming the lock; otherwise it gives
 * instructions for enabling Z-Wave. The header's back button finishes the activity.
 */
package com.brabefen.luna.ui.settings.lock

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.brabefen.luna.R
import com.brabefen.luna.databinding.ActivityZwaveSettingsBinding
import com.brabefen.luna.framework.BaseActivity
import com.brabefen.luna.model.Lock
import com.brabefen.luna.repository.LockRepository
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject

/** The lock's Z-Wave state, for the lock the lock settings name: on, or how to turn it on. */
@AndroidEntryPoint
class ZWaveSettingsActivity : BaseActivity() {

    @Inject
    lateinit var lockRepository: LockRepository

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A lock missing from the database closes the screen before any layout is set.
        val lock = lockRepository.lockFromDB(intent.getStringExtra(LOCK_EXTRA)) ?: return finish()
        val binding = ActivityZwaveSettingsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.zwaveSettingsActionBar.headerActionBarTitle.text = getString(R.string.zwave_settings_title)
        binding.zwaveSettingsActionBar.headerBackButtonRipple.setOnClickListener { finish() }
        binding.zwaveSettingsText.text = if (lock.zwaveEnabled) {
            getString(R.string.notify_user_has_zwave_enabled_description, lock.name)
        } else {
            getString(R.string.enable_zwave_in_mrtc_settings)
        }
    }

    companion object {
        /**
         * This is the same extra key string that the repair and Unity settings screens use for the
         * lock id.
         */
        private const val LOCK_EXTRA = "com.brabefen.lock_extras_key"

        @JvmStatic
        fun createIntent(context: Context, lock: Lock): Intent =
            Intent(context, ZWaveSettingsActivity::class.java).putExtra(LOCK_EXTRA, lock.id)
    }
}
