/*
 * Hosts a camera's live stream on a Compose screen driven by CameraLiveStreamViewModel. The
 * intent's camera id and open time start the stream once, and the view model's stream and screen
 * states then drive the UI. Landscape shows LandscapeView and portrait shows InCallScreen. Both
 * pass user actions back to the view model, and both hand the drawing surface to the view model
 * and to the renderer field used for snapshots. Lock operations that need authentication come from
 * the view model as requests; the activity launches them and returns the outcome through
 * onActivityResult.
 */
package com.brabefen.luna.cameras.livestream

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.provider.MediaStore
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.LocalConfiguration
import com.brabefen.ble2.LockAction
import com.brabefen.luna.cameras.cms.WebContentType
import com.brabefen.luna.cameras.cms.launchWebView
import com.brabefen.luna.cameras.livestream.view.LandscapeView
import com.brabefen.luna.model.doorbell.Doorbell
import com.brabefen.luna.system.authentication.Authenticator
import com.brabefen.luna.utils.BrabeFenUtils
import com.brabefen.luna.ui.main.doorbell.TextureViewRenderer
import com.brabefen.luna.ui.main.house.lock.getAnimationFinderFor
import com.brabefen.luna.cameras.livestream.view.InCallScreen
import com.brabefen.luna.cameras.livestream.viewmodel.CameraLiveStreamViewModel
import dagger.hilt.android.AndroidEntryPoint

/**
 * The live video call with a camera, opened from the camera dashboard: it wakes the camera, shows
 * its stream with the call controls (full-screen ones in landscape), and closes when the user hangs up.
 */
@AndroidEntryPoint
class CameraLiveStreamActivity : ComponentActivity() {

    /**
     * The view model outlives configuration changes such as rotation, so the stream and its state
     * survive them.
     */
    private val viewModel: CameraLiveStreamViewModel by viewModels()

    /** Unlocks rotation again once the phone is turned to the orientation the user picked. */
    private lateinit var sensorManager: DeviceSensorManager

    /** The view the video is drawn on, for snapshots. */
    private var renderer: TextureViewRenderer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Created on every onCreate, including after rotation, because the landscape callbacks
        // refer to this lateinit field.
        sensorManager = DeviceSensorManager(this)
        // A missing id throws IllegalArgumentException with this message, and the activity fails
        // to start.
        val doorbellId = requireNotNull(intent.getStringExtra(EXTRA_DOORBELL_ID)) { "No camera to stream" }
        // A restored instance skips this step, so rotating the phone does not start a second
        // stream.
        if (savedInstanceState == null) {
            // Without the extra, the open time falls back to the current time.
            viewModel.startStream(doorbellId, intent.getLongExtra(EXTRA_OPENED_AT, System.currentTimeMillis()))
        }
        setContent {
            // Each emission of either flow recomposes the screen.
            val streamState by viewModel.liveStreamState.collectAsState()
            val screenModel by viewModel.screenState.collectAsState()
            // Runs again on each new stream state; only an Ended state with shouldFinishActivity
            // set closes the activity.
            LaunchedEffect(streamState) {
                if ((streamState as? LiveStreamState.Ended)?.shouldFinishActivity == true) finish()
            }
            // Keyed on Unit, this collection starts once and keeps running while the content stays
            // composed, so no auth request is collected twice.
            LaunchedEffect(Unit) {
                viewModel.authRequests.collect { request ->
                    when (request) {
                        is CameraLiveStreamViewModel.LockAuthState.RequestLockAuth ->
                            @Suppress("DEPRECATION") startActivityForResult(request.intent, Authenticator.AUTHENTICATION_REQUEST)
                        is CameraLiveStreamViewModel.LockAuthState.AuthRequiredPrompt ->
                            BrabeFenUtils.showAuthenticationUnavailablePrompt(this@CameraLiveStreamActivity, request.operation, null)
                    }
                }
            }
            // Reading the configuration here switches between the two layouts when the phone is
            // rotated.
            if (LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // Null until the view model has loaded the camera; in that case the spotlight
                // button is hidden and the help action does nothing.
                val camera = viewModel.camera
                LandscapeView(
                    streamState = streamState,
                    screenModel = screenModel,
                    lockAndDoorStateAnimationFinder = screenModel.lock?.let(::getAnimationFinderFor),
                    onToggleIncomingSound = viewModel::toggleIncomingSound,
                    onPortraitOrientation = sensorManager::switchToPortrait,
                    onToggleOutgoingSound = viewModel::toggleOutgoingSound,
                    onToggleStreamRecording = viewModel::toggleRecording,
                    // The first frame of a connection is not kept; snapshots come from the button.
                    onSnapshotAvailable = {},
                    onSurfaceAvailable = { renderer = it; viewModel.setSurface(it) },
                    onLockButtonClicked = viewModel::toggleLock,
                    onUnlatchButtonClicked = { viewModel.operateLock(LockAction.UNLATCH) },
                    onTakeSnapshot = { renderer?.bitmap?.let(::saveSnapshot) },
                    showSpotlightButton = camera?.cameraType == Doorbell.CameraType.EagleOutdoor,
                    isCallActive = false,
                    onToggleSpotlight = viewModel::toggleSpotlight,
                    onToggleSiren = viewModel::toggleSiren,
                    onGetHelp = { camera?.let { launchWebView(this, it.cameraType, WebContentType.CameraNotBroadcasting) } },
                    areControlsEnabled = true,
                )
            } else {
                // Portrait has no snapshot, spotlight, siren or help controls; only this layout
                // offers hang-up, video fit and stream restart.
                InCallScreen(
                    screenState = streamState,
                    screenModel = screenModel,
                    onToggleOutgoingSound = viewModel::toggleOutgoingSound,
                    onToggleIncomingSound = viewModel::toggleIncomingSound,
                    onSurfaceAvailable = { renderer = it; viewModel.setSurface(it) },
                    onHangupClicked = viewModel::endStream,
                    // The lock controls show only once the camera's paired lock is loaded.
                    onUnlockDoorPressed = viewModel::toggleLock,
                    onUnlatchButtonPressed = { viewModel.operateLock(LockAction.UNLATCH) },
                    onToggleVideoFit = viewModel::toggleVideoFit,
                    onRestartStream = viewModel::restartStream,
                )
            }
        }
    }

    /**
     * Results of the deprecated startActivityForResult call above arrive through this override.
     */
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        @Suppress("DEPRECATION")
        super.onActivityResult(requestCode, resultCode, data)
        // Other request codes are ignored. Any result other than RESULT_OK, including a cancel, is
        // reported as failed authentication.
        if (requestCode == Authenticator.AUTHENTICATION_REQUEST) viewModel.onAuthenticationResult(resultCode == RESULT_OK)
    }

    /** Keeps a snapshot of the video in the phone's pictures. */
    private fun saveSnapshot(bitmap: Bitmap) {
        // insertImage writes the bitmap into the shared images collection, titled with the
        // screen's title and the current epoch milliseconds, for example "Porch 1234567890".
        @Suppress("DEPRECATION")
        MediaStore.Images.Media.insertImage(contentResolver, bitmap, "${viewModel.screenState.value.title} ${System.currentTimeMillis()}", null)
    }

    companion object {
        /**
         * A null doorbellId passed to createIntent makes onCreate throw when the activity starts.
         */
        private const val EXTRA_DOORBELL_ID = "doorbell_id"
        private const val EXTRA_HOUSE_ID = "house_id"
        /**
         * Holds the time of the tap in epoch milliseconds, which the view model receives together
         * with the camera id.
         */
        private const val EXTRA_OPENED_AT = "opened_at_millis"

        /** Opens the live stream of camera [doorbellId] of house [houseId], tapped at [openedAtMillis]. */
        fun createIntent(context: Context, doorbellId: String?, houseId: String?, openedAtMillis: Long): Intent =
            Intent(context, CameraLiveStreamActivity::class.java)
                .putExtra(EXTRA_DOORBELL_ID, doorbellId)
                .putExtra(EXTRA_HOUSE_ID, houseId)
                .putExtra(EXTRA_OPENED_AT, openedAtMillis)
    }
}
