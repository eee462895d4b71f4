/*
 * Builds the playback screen around a Hilt-provided view model and finishes the activity when the
 * user leaves or when a deletion completes. Callers start it with the intent from createIntent,
 * which stores the event detail under EXTRA_EVENT_DETAIL, and the view model reads that same key
 * from its saved state.
 */
package com.brabefen.luna.cameras.videoplayback

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import com.brabefen.luna.cameras.videoplayback.view.CameraVideoPlaybackScreenHost
import com.brabefen.luna.ui.main.house.activitylog.CameraEventDetail
import com.pelnetro.design.theme.MainTheme
import dagger.hilt.android.AndroidEntryPoint

/** Plays a camera's recorded clip of an activity feed event; closing or deleting the clip leaves. */
@AndroidEntryPoint
class CameraVideoPlaybackActivity : ComponentActivity() {

    private val viewModel: CameraVideoPlaybackViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // finish is passed twice, once as the back action and once as the delete-complete action,
        // so both paths end the activity the same way.
        val screen = CameraVideoPlaybackScreenHost(viewModel, ::finish, ::finish, this)
        setContent {
            MainTheme {
                screen.Content()
            }
        }
    }

    companion object {
        /**
         * The view model looks up the event detail under this key, so the key must match on both
         * sides.
         */
        const val EXTRA_EVENT_DETAIL = "com.brabefen.luna.camera_event_detail"

        @JvmStatic
        fun createIntent(eventDetail: CameraEventDetail, context: Context): Intent =
            Intent(context, CameraVideoPlaybackActivity::class.java).putExtra(EXTRA_EVENT_DETAIL, eventDetail)
    }
}
