package com.brabefen.luna.cameras.livestream

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import com.brabefen.luna.cameras.livestream.view.InCallScreen
import com.brabefen.luna.cameras.livestream.viewmodel.CameraLiveStreamViewModel
import dagger.hilt.android.AndroidEntryPoint

/**
 * The live video call with a camera, opened from the camera dashboard: it wakes the camera, shows
 * its stream with the call controls, and closes when the user hangs up.
 */
@AndroidEntryPoint
class CameraLiveStreamActivity : ComponentActivity() {

    private val viewModel: CameraLiveStreamViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val doorbellId = requireNotNull(intent.getStringExtra(EXTRA_DOORBELL_ID)) { "No camera to stream" }
        if (savedInstanceState == null) {
            viewModel.startStream(doorbellId, intent.getLongExtra(EXTRA_OPENED_AT, System.currentTimeMillis()))
        }
        setContent {
            val streamState by viewModel.liveStreamState.collectAsState()
            val screenModel by viewModel.screenState.collectAsState()
            LaunchedEffect(streamState) {
                if ((streamState as? LiveStreamState.Ended)?.shouldFinishActivity == true) finish()
            }
            InCallScreen(
                screenState = streamState,
                screenModel = screenModel,
                onToggleOutgoingSound = viewModel::toggleOutgoingSound,
                onToggleIncomingSound = viewModel::toggleIncomingSound,
                onSurfaceAvailable = viewModel::setSurface,
                onHangupClicked = viewModel::endStream,
                // The lock controls show only once the camera's paired lock is loaded.
                onUnlockDoorPressed = {},
                onUnlatchButtonPressed = {},
                onToggleVideoFit = viewModel::toggleVideoFit,
                onRestartStream = viewModel::restartStream,
            )
        }
    }

    companion object {
        private const val EXTRA_DOORBELL_ID = "doorbell_id"
        private const val EXTRA_HOUSE_ID = "house_id"
        private const val EXTRA_OPENED_AT = "opened_at_millis"

        /** Opens the live stream of camera [doorbellId] of house [houseId], tapped at [openedAtMillis]. */
        fun createIntent(context: Context, doorbellId: String?, houseId: String?, openedAtMillis: Long): Intent =
            Intent(context, CameraLiveStreamActivity::class.java)
                .putExtra(EXTRA_DOORBELL_ID, doorbellId)
                .putExtra(EXTRA_HOUSE_ID, houseId)
                .putExtra(EXTRA_OPENED_AT, openedAtMillis)
    }
}
