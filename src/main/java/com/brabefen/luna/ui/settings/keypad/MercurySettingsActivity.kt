package com.brabefen.luna.ui.settings.keypad

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity
import com.brabefen.luna.utils.LunaIntents
import dagger.hilt.android.AndroidEntryPoint

/**
 * The settings of the keypad on a lock (the device row of a keypad opens it with the lock's id): the keypad's
 * switches and details, and its disconnection from the lock. Both pages are given the lock's id.
 */
@AndroidEntryPoint
class MercurySettingsActivity : AppCompatActivity() {

    companion object {
        @JvmStatic
        fun createIntent(context: Context, lockId: String): Intent =
            Intent(context, MercurySettingsActivity::class.java).putExtra(LunaIntents.LOCK_EXTRAS_KEY, lockId)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val lockId = intent.getStringExtra(LunaIntents.LOCK_EXTRAS_KEY).orEmpty()
        setContent {
            NavHostContent(lockId, this).renderNavHost()
        }
    }
}
