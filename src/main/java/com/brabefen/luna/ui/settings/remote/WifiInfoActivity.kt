/*
 * Shows a read-only text summary of the lock's Wi-Fi module, built once in onCreate from the lock
 * as stored in the local database.
 */
package com.brabefen.luna.ui.settings.remote

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.brabefen.luna.R
import com.brabefen.luna.databinding.ActivityWifiInfoBinding
import com.brabefen.luna.framework.BaseActivity
import com.brabefen.luna.repository.LockRepository
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject

/**
 * The Wi-Fi module of a lock: the module's serial number, and its link to the cloud as last reported
 * (online or offline, with its firmware) once the lock has one.
 */
@AndroidEntryPoint
class WifiInfoActivity : BaseActivity() {

    @Inject
    lateinit var lockRepository: LockRepository

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // An unknown or missing lock id closes the activity before any layout is set.
        val lock = lockRepository.lockFromDB(intent.getStringExtra(LOCK_EXTRA)) ?: return finish()
        val binding = ActivityWifiInfoBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.wifiInfoActionBar.headerActionBarTitle.text = getString(R.string.wifi_info_title)
        binding.wifiInfoActionBar.headerBackButtonRipple.setOnClickListener { finish() }
        // A missing serial number is shown as blank after the label rather than as "null".
        val lines = mutableListOf(getString(R.string.wifi_info_module_serial, lock.moduleSerialNumber.orEmpty()))
        // With no bridge, only the serial line is shown; with one, status and firmware follow it,
        // and each field becomes blank if null.
        lock.bridge?.let { bridge ->
            lines += getString(R.string.wifi_info_status, bridge.bridgeStatus?.currentStatus.orEmpty())
            lines += getString(R.string.wifi_info_firmware, bridge.firmwareVersion.orEmpty())
        }
        // For example, a lock with a bridge shows three lines in a single text view: serial,
        // status and firmware.
        binding.wifiInfoText.text = lines.joinToString("\n")
    }

    companion object {
        /**
         * Callers must put the lock id under this same key through createIntent; otherwise
         * onCreate finds no lock.
         */
        private const val LOCK_EXTRA = "com.brabefen.lock_extras_key"

        @JvmStatic
        fun createIntent(context: Context, lockId: String): Intent =
            Intent(context, WifiInfoActivity::class.java).putExtra(LOCK_EXTRA, lockId)
    }
}
