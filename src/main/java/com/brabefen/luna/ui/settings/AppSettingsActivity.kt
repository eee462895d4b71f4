/*
 * Shows the preload-video setting as a switch backed by LunaConfig's isVideoInNotificationEnabled
 * flag. onCreate binds the layout, copies the stored flag into the switch and attaches the switch
 * and back-button listeners. Each later tap writes the switch state back to the config, saves it,
 * and swaps the flavor text to match.
 */
package com.brabefen.luna.ui.settings

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import com.brabefen.luna.R
import com.brabefen.luna.databinding.ActivityAppSettingsBinding
import com.brabefen.luna.framework.BaseActivity
import com.brabefen.luna.system.LunaConfig
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class AppSettingsActivity : BaseActivity() {
    companion object {
        val LOG: Logger = LoggerFactory.getLogger(AppSettingsActivity::class.java)
        fun createIntent(context: Context) = Intent(context, AppSettingsActivity::class.java)
    }

    lateinit var binding: ActivityAppSettingsBinding

    // Ignores switch clicks until the initial state has been applied
    private var initializing = true
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAppSettingsBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.apply {
            appsettingsHeader.headerActionBarTitle.setText(R.string.app_settings)
            val videoInNotificationEnabled = LunaConfig.getConfig().isVideoInNotificationEnabled
            // Setting isChecked from code does not trigger the click listener, which is attached
            // only on the next lines.
            appsettingsPreloadVideoSwitch.isChecked = videoInNotificationEnabled
            appsettingsPreloadVideoSwitch.setOnClickListener {
                onPreloadVideoToggled(it)
            }
            appsettingsHeader.headerBackButtonRipple.setOnClickListener {
                onBackClicked(it)
            }
            // Cleared once setup finishes, so the guard in onPreloadVideoToggled only drops clicks
            // delivered before this point.
            initializing = false
        }

    }

    private fun onPreloadVideoToggled(view: View) {
        binding.apply {
            if (initializing) {
                return
            } else {
                // A switch toggles itself before its click listener runs, so this already holds
                // the new state: a switch that was off before the tap reads true here.
                val checked = appsettingsPreloadVideoSwitch.isChecked
                LOG.debug("User has set Preload Video to {}", checked)
                LunaConfig.getConfig().apply {
                    isVideoInNotificationEnabled = checked
                    save()
                }

                // Only taps update the flavor text, so on screen creation it keeps whatever the
                // layout defines.
                if (checked) {
                    appsettingsPreloadVideoFlavor.setText(R.string.app_settings_preload_videos_on_flavor)
                } else {
                    appsettingsPreloadVideoFlavor.setText(R.string.app_settings_preload_videos_off_flavor)
                }
            }
        }
    }

    private fun onBackClicked(view: View) {
        onBackPressed()
    }
}
