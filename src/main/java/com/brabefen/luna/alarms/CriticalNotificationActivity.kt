/*
 * Wakes the screen and shows over the lock screen, then fills the layout's title and message from
 * intent extras. Its button starts the house screen for the house id extra.
 */
package com.brabefen.luna.alarms

import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import com.brabefen.luna.databinding.ActivityCriticalNotificationBinding
import com.brabefen.luna.ui.main.house.HouseActivity

/**
 * The full-screen face of a critical alarm push (also over the lock screen): its title and message, and a button
 * that opens the alarm's house.
 */
class CriticalNotificationActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Android 8.1 and later use the activity calls; older versions get the same behaviour from
        // window flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
        }
        val binding = ActivityCriticalNotificationBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.criticalTitle.text = intent.getStringExtra(EXTRA_TITLE)
        binding.criticalMessage.text = intent.getStringExtra(EXTRA_MESSAGE)
        binding.criticalOpenHouse.setOnClickListener {
            startActivity(HouseActivity.createIntent(this, intent.getStringExtra(EXTRA_HOUSE_ID)))
            // Finishing removes the alert from the back stack, so Back from the house screen does
            // not return to it.
            finish()
        }
    }

    private companion object {
        const val EXTRA_HOUSE_ID = "HOUSE_ID"
        const val EXTRA_TITLE = "TITLE"
        const val EXTRA_MESSAGE = "MESSAGE"
    }
}
