/*
 * Opens the playback screen for a lock's recorded video. onCreate sets light system bars and hands
 * the screen a Hilt view model plus a back action that finishes the activity. getIntent packs the
 * lock id and a start and end time into the intent extras.
 */
package com.brabefen.luna.ui.videostreaming

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.remember
import androidx.hilt.navigation.compose.hiltViewModel
import dagger.hilt.android.AndroidEntryPoint

@AndroidEntryPoint
class VideoStreamingPlayBackActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Light bars get a white scrim and dark mode gets a transparent one, for both status and
        // navigation bars.
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.light(scrim = Color.WHITE, darkScrim = Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.light(scrim = Color.WHITE, darkScrim = Color.TRANSPARENT),
        )
        setContent {
            VSPlayBackScreen(
                viewModel = hiltViewModel(),
                onBackClick = remember(this) {
                    ::finish
                },
            )
        }
    }

    companion object {
        /**
         * These keys are public, so readers of the extras can use the same names as getIntent.
         */
        const val VS_START_TIME = "vsStartTime"
        const val VS_END_TIME = "vsEndTime"
        fun getIntent(context: Context, lockId: String, startTime: Long, endTime: Long): Intent {
            return Intent(context, VideoStreamingPlayBackActivity::class.java).apply {
                // Same lock id key as VideoStreamingActivity.getIntent.
                putExtra("com.brabefen.lock_extras_key", lockId)
                putExtra(VS_START_TIME, startTime)
                putExtra(VS_END_TIME, endTime)
            }
        }
    }
}
