package com.brabefen.luna.ui.settings

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.brabefen.luna.model.intermediary.AppFeaturesModel
import com.brabefen.luna.repository.KeypadCapabilitiesRepository
import com.brabefen.luna.ui.settings.keypad.MercurySettingsActivity
import com.brabefen.luna.ui.settings.keypad.pandora.PandoraSettingsActivity
import com.brabefen.luna.utils.LunaIntents
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject

/**
 * The settings of the keypad on a lock, as the lock's settings open them (the lock's id, the keypad's serial number and
 * settings version): a fingerprint keypad, with its settings switched on, opens its own settings, any other keypad the
 * keypad settings pages of its lock. The device row's rule, read from the keypad's saved capabilities.
 */
@AndroidEntryPoint
class KeypadSettingsActivity : AppCompatActivity() {

    @Inject
    lateinit var keypadCapabilitiesRepository: KeypadCapabilitiesRepository

    companion object {
        @JvmStatic
        fun createIntent(context: Context, lockId: String): Intent =
            Intent(context, KeypadSettingsActivity::class.java).putExtra(LunaIntents.LOCK_EXTRAS_KEY, lockId)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val lockId = intent.getStringExtra(LunaIntents.LOCK_EXTRAS_KEY).orEmpty()
        val serial = intent.getStringExtra(LunaIntents.KEYPAD_SERIAL_EXTRAS_KEY)
        val isPandora = serial != null && AppFeaturesModel.isPandoraSettingEnabled() &&
                keypadCapabilitiesRepository.isPandoraDevice(serial)
        startActivity(
            if (isPandora) {
                PandoraSettingsActivity.createIntent(this, lockId, serial!!)
            } else {
                MercurySettingsActivity.createIntent(this, lockId)
            }
        )
        finish()
    }
}
