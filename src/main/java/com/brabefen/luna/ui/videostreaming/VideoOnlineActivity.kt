package com.brabefen.luna.ui.videostreaming

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import dagger.hilt.android.AndroidEntryPoint

/** Plays one cloud video of the house's video lock, given by its address and the time its keeping ends. */
@AndroidEntryPoint
class VideoOnlineActivity : ComponentActivity() {

    private val viewModel: VideoOnlineViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        setContent {
            VideoOnlineScreen(onBackClick = ::finish, videoOnlineViewModel = viewModel)
        }
    }

    companion object {
        const val EXTRA_VIDEO_URI = "com.brabefen.luna.video_uri"
        const val EXTRA_VIDEO_EXPIRES_AT = "com.brabefen.luna.video_expires_at"

        /** [duration]: when the cloud stops keeping the video (epoch millis; 0 = kept without end). */
        @JvmStatic
        fun createIntent(context: Context, uri: String, duration: Long): Intent =
            Intent(context, VideoOnlineActivity::class.java)
                .putExtra(EXTRA_VIDEO_URI, uri)
                .putExtra(EXTRA_VIDEO_EXPIRES_AT, duration)
    }
}
