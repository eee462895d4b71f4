/*
 * Hosts the camera video playback screen by collecting the view model's event, download and
 * snapshot flows and the shared delete tracker's state, then passing their current values and
 * callbacks into CameraVideoPlaybackContent. Local Compose state tracks the orientation, whether
 * the permission dialog is shown, and the device name. A LaunchedEffect keyed on the video
 * controller runs PlaybackEffect with the model. Both download callbacks go through
 * requestVideoDownloadWithPermission. It either asks the model for a download URL or sets the flag
 * that shows the settings dialog, which is composed ahead of the playback content.
 */
package com.brabefen.luna.cameras.videoplayback.view

import android.Manifest
import android.app.Activity
import android.content.res.Configuration
import android.os.Build
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.window.DialogProperties
import com.brabefen.luna.cameras.videoplayback.CameraSnapshotState
import com.brabefen.luna.cameras.videoplayback.CameraVideoPlaybackViewModel
import com.brabefen.luna.cameras.videoplayback.DeleteVideoEventTracker
import com.brabefen.luna.utils.BrabeFenUtils
import com.google.accompanist.permissions.ExperimentalPermissionsApi
import com.google.accompanist.permissions.PermissionState
import com.google.accompanist.permissions.isGranted
import com.google.accompanist.permissions.rememberPermissionState
import com.talrabex.videoplayer.rememberVideoController
import com.pelnetro.design.composables.dialog.PelneTroAlertDialog

@OptIn(ExperimentalPermissionsApi::class)
class CameraVideoPlaybackScreenHost(
    private val model: CameraVideoPlaybackViewModel,
    private val onNavigateBack: () -> Unit,
    private val onDeleteComplete: () -> Unit,
    private val activity: Activity,
) {
    @Composable
    fun Content() {
        val eventState by model.videoEventState.collectAsState()
        val downloadState by model.videoDownloadState.collectAsState()
        val deleteState = DeleteVideoEventTracker.eventData.collectAsState()
        // Idle is the value used until the snapshot flow emits for the first time, so the content
        // never receives a null snapshot state.
        val snapshotState = model.cameraSnapshotState.collectAsState(initial = CameraSnapshotState.Idle)
        val writeExternalStoragePermission = rememberPermissionState(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val videoController = rememberVideoController()
        
        // Restarted whenever the video controller changes
        LaunchedEffect(videoController) {
            PlaybackEffect(videoController, model)
        }

        val configuration = LocalConfiguration.current
        val isPortrait = configuration.orientation == Configuration.ORIENTATION_PORTRAIT
        // remember with no key reads isPortrait only on first composition. Later rotations reach
        // this state only through the LaunchedEffect below.
        val isPortraitState = remember {
            mutableStateOf(isPortrait)
        }

        val isPermissionDialogVisibilityRequired = remember {
            mutableStateOf(false)
        }
        // The device name is read from the model once and kept across recompositions, so later
        // changes to model.cameraDeviceName are not picked up here.
        val cameraDeviceName = remember {
            mutableStateOf(model.cameraDeviceName)
        }
        
        // Keyed on orientation, so it runs again after each rotation. For example, turning to
        // landscape sets isPortraitState to false once the effect runs after that composition.
        LaunchedEffect(configuration.orientation) {
            isPortraitState.value = configuration.orientation == Configuration.ORIENTATION_PORTRAIT
        }

        // A local function, so it can be handed to the content as a reference. It captures this
        // composition's dialog flag and permission state.
        fun downloadVideo() {
            requestVideoDownloadWithPermission(isPermissionDialogVisibilityRequired, writeExternalStoragePermission)
        }

        val myContext = LocalContext.current
        // True only after a download was requested below Android Q without the storage permission.
        // Every button and an outside tap set it back to false.
        if (isPermissionDialogVisibilityRequired.value) {
            PelneTroAlertDialog(
                modifier = Modifier.fillMaxWidth(),
                title = stringResource(2132087280),
                message = stringResource(2132085869),
                confirmButtonText = stringResource(2132082996),
                dismissButtonText = stringResource(2132082938),
                properties = DialogProperties(
                    dismissOnClickOutside = true
                ),
                onDismissAction = {
                    isPermissionDialogVisibilityRequired.value = false
                },
                onRightClick = {
                    myContext.startActivity(BrabeFenUtils.getAppAndroidSettingsIntent())
                    isPermissionDialogVisibilityRequired.value = false
                },
                onLeftClick = {
                    isPermissionDialogVisibilityRequired.value = false
                },
            )
        }
        
        // Current values handed to the playback content
        val videoIsPortrait = isPortraitState.value
        val videoEventData = eventState
        val videoDownloadState = downloadState
        val videoCameraDeviceName = cameraDeviceName.value
        val videoCameraEventDateMillis = model.cameraEventDateMillis
        val videoCameraSnapshotState = snapshotState.value
        val videoDeleteVideoState = deleteState.value
        
        CameraVideoPlaybackContent(
            videoIsPortrait,
            videoCameraSnapshotState,
            videoEventData,
            videoDownloadState,
            videoDeleteVideoState,
            videoCameraDeviceName,
            onNavigateBack,
            model::resetCameraSnapshotState,
            onDeleteComplete,
            videoCameraEventDateMillis,
            {
                // The content supplies the orientation value, and assigning it to
                // requestedOrientation makes the activity rotate.
                activity.requestedOrientation = it
            },
            ::downloadVideo,
            {
                // A snapshot is taken only while playback has not ended. The bitmap is handed to
                // the model through onSnapshotAvailable.
                if (!videoController.isPlaybackEnded) {
                    val bitmap = videoController.takeSnapshot()
                    model.onSnapshotAvailable(bitmap)
                }
            },
            ::downloadVideo,
            videoController,
            model::deleteVideoClip
        )
    }
    companion object {
        /**
         * A private extension inside the companion, so it can use the host's private model while
         * taking the composition's state as arguments.
         */
        private fun CameraVideoPlaybackScreenHost.requestVideoDownloadWithPermission(
            isPermissionDialogVisibilityRequired: MutableState<Boolean>,
            writeExternalStoragePermission: PermissionState
        ) {
            // On Android 10 (Q) and later the write permission is not checked and the URL is
            // requested at once. On API 28, for example, the permission decides between the two
            // branches below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                model.requestVideoDownloadUrl()
            } else if (
                writeExternalStoragePermission.status.isGranted == true
            ) {
                model.requestVideoDownloadUrl()
            } else {
                // No download is requested on this path. Only the dialog flag is set, and the
                // dialog appears on the next recomposition.
                isPermissionDialogVisibilityRequired.value = true
            }
        }
    }
}
