/*
 * Reads the event detail from saved state, looks up the camera locally, and starts loading the
 * clip's address on the IO dispatcher during construction. Player callbacks then move the clip
 * state between buffering, playing and error. Snapshot and download each publish their own state
 * flow. Deletion instead writes to the app-wide DeleteVideoEventTracker. A download uses the
 * loaded clip when there is one and otherwise asks the cloud again.
 */
package com.brabefen.luna.cameras.videoplayback

import android.app.Application
import android.app.DownloadManager
import android.content.ContentValues
import android.graphics.Bitmap
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brabefen.luna.dagger.IODispatcher
import com.brabefen.luna.model.doorbell.Doorbell
import com.brabefen.luna.repository.DoorbellRepository
import com.brabefen.luna.ui.main.house.activitylog.CameraEventDetail
import com.brabefen.luna.utils.AuResult
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.slf4j.LoggerFactory

/**
 * One recorded clip of a camera, opened from the activity feed: the clip's address (asked of the
 * cloud for the event's recording), its playback state, its download, a picture of its frame and
 * its deletion.
 */
@HiltViewModel
class CameraVideoPlaybackViewModel @Inject constructor(
    savedStateHandle: SavedStateHandle,
    private val application: Application,
    private val doorbellRepository: DoorbellRepository,
    @IODispatcher private val dispatcher: CoroutineDispatcher,
) : ViewModel() {

    /**
     * Null when the activity was started without the extra; later steps then fall back to the
     * title or an empty name, a 0 date, and Error or Failure states.
     */
    private val eventDetail: CameraEventDetail? = savedStateHandle[CameraVideoPlaybackActivity.EXTRA_EVENT_DETAIL]

    /**
     * Looked up once, during construction, and not on the IO dispatcher.
     */
    val doorbell: Doorbell? = eventDetail?.deviceId?.let { doorbellRepository.doorbellFromDB(it) }

    /** The camera's name, else the event's title. */
    val cameraDeviceName: String = doorbell?.name ?: eventDetail?.title.orEmpty()

    /**
     * 0 when there is no event detail; the value is also part of the download's file name, for
     * example Front_0.mp4.
     */
    val cameraEventDateMillis: Long = eventDetail?.timestamp ?: 0L

    private val mutableVideoEventState = MutableStateFlow<CameraVideoEventDataState>(CameraVideoEventDataState.Loading)
    val videoEventState: StateFlow<CameraVideoEventDataState> = mutableVideoEventState.asStateFlow()

    private val mutableVideoDownloadState = MutableStateFlow<VideoDownloadState?>(null)
    val videoDownloadState: StateFlow<VideoDownloadState?> = mutableVideoDownloadState.asStateFlow()

    private val mutableCameraSnapshotState = MutableStateFlow<CameraSnapshotState>(CameraSnapshotState.Idle)
    val cameraSnapshotState: StateFlow<CameraSnapshotState> = mutableCameraSnapshotState.asStateFlow()

    init {
        // Each new view model resets the shared tracker to Initial, so this screen does not start
        // from an earlier clip's Success or Failure.
        DeleteVideoEventTracker.eventData.value = CameraDeleteVideoState.Initial
        viewModelScope.launch(dispatcher) {
            mutableVideoEventState.value = loadVideoEvent()
        }
    }

    /** The clip's address: none yet while the camera is still uploading the recording. */
    private suspend fun loadVideoEvent(): CameraVideoEventDataState {
        val cameraId = eventDetail?.deviceId
        val recordingId = eventDetail?.dvrId
        if (cameraId == null || recordingId == null) {
            return CameraVideoEventDataState.Error(IllegalArgumentException("No camera recording to play"))
        }
        // A url of JSON null, or no url at all, means WaitingForUpload. For example, {"url": null}
        // gives WaitingForUpload, and a string url gives VideoEventData carrying the event's
        // token.
        return when (val answer = doorbellRepository.requestVideo(cameraId, recordingId)) {
            is AuResult.Success -> answer.value.get("url")?.takeUnless { it.isJsonNull }?.asString
                ?.let { CameraVideoEventDataState.VideoEventData(it, eventDetail?.contentToken) }
                ?: CameraVideoEventDataState.WaitingForUpload
            is AuResult.Failure -> CameraVideoEventDataState.Error(answer.error)
        }
    }

    fun onPlayerBuffering(isBuffering: Boolean) {
        // Only a loaded clip changes; any other state, such as Loading or Error, is kept as it is.
        mutableVideoEventState.update { state ->
            (state as? CameraVideoEventDataState.VideoEventData)?.copy(buffering = isBuffering) ?: state
        }
    }

    /**
     * The first rendered frame ends buffering.
     */
    fun onPlayerFirstFrame() = onPlayerBuffering(false)

    fun onVideoPlayerError(error: Exception) {
        logger.error("The clip could not be played", error)
        // This replaces even a loaded address, so a later download asks the cloud for the clip
        // again.
        mutableVideoEventState.value = CameraVideoEventDataState.Error(error)
    }

    fun resetCameraSnapshotState() {
        mutableCameraSnapshotState.value = CameraSnapshotState.Idle
    }

    /** Saves the picture of the clip's frame to the phone's pictures; no frame, no picture. */
    fun onSnapshotAvailable(bitmap: Bitmap?) {
        // A missing frame returns the state to Idle without saving anything.
        if (bitmap == null) {
            resetCameraSnapshotState()
            return
        }
        mutableCameraSnapshotState.value = CameraSnapshotState.TakingSnapshot
        viewModelScope.launch(dispatcher) {
            val values = ContentValues().apply {
                // The name is the camera name plus the current millis, for example
                // Front_<millis>.png.
                put(MediaStore.Images.Media.DISPLAY_NAME, "${cameraDeviceName}_${System.currentTimeMillis()}.png")
                put(MediaStore.Images.Media.MIME_TYPE, "image/png")
            }
            val resolver = application.contentResolver
            // saved is true only when the insert returns a uri, the stream opens and compress
            // reports success; any other outcome ends in Idle.
            val saved = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)?.let { uri ->
                resolver.openOutputStream(uri)?.use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            } == true
            mutableCameraSnapshotState.value = if (saved) CameraSnapshotState.Success else CameraSnapshotState.Idle
        }
    }

    /** Hands the clip to the system's download service, with the token that opens it. */
    fun requestVideoDownloadUrl() {
        mutableVideoDownloadState.value = VideoDownloadState.Preparing
        viewModelScope.launch(dispatcher) {
            // The address fetched here is used only for this download and is not stored in
            // videoEventState.
            val clip = mutableVideoEventState.value as? CameraVideoEventDataState.VideoEventData ?: loadVideoEvent()
            mutableVideoDownloadState.value = if (clip is CameraVideoEventDataState.VideoEventData) {
                try {
                    val request = DownloadManager.Request(Uri.parse(clip.url))
                        .setTitle(cameraDeviceName)
                        .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "${cameraDeviceName}_$cameraEventDateMillis.mp4")
                        .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                    // The Authorization header is added only when the event carried a content
                    // token.
                    clip.contentToken?.let { request.addRequestHeader("Authorization", it) }
                    application.getSystemService(DownloadManager::class.java).enqueue(request)
                    // Completed here means the download was enqueued, not that it finished, and
                    // the file's location is not known at this point.
                    VideoDownloadState.Completed(fileUri = null)
                } catch (e: Exception) {
                    VideoDownloadState.Failure(e)
                }
            } else {
                // Covers the WaitingForUpload and Error outcomes of the reload.
                VideoDownloadState.Failure(IllegalStateException("The clip is not available"))
            }
        }
    }

    /** Deletes the clip in the cloud; the screens listing clips learn of it through [DeleteVideoEventTracker]. */
    fun deleteVideoClip() {
        val cameraId = eventDetail?.deviceId
        val recordingId = eventDetail?.dvrId
        // Missing ids fail at once, without passing through Progress.
        if (cameraId == null || recordingId == null) {
            DeleteVideoEventTracker.eventData.value = CameraDeleteVideoState.Failure
            return
        }
        // Progress is set before the coroutine starts, so observers see it immediately.
        DeleteVideoEventTracker.eventData.value = CameraDeleteVideoState.Progress
        viewModelScope.launch(dispatcher) {
            DeleteVideoEventTracker.eventData.value = when (doorbellRepository.deleteVideoClip(cameraId, recordingId)) {
                is AuResult.Success -> CameraDeleteVideoState.Success
                is AuResult.Failure -> CameraDeleteVideoState.Failure
            }
        }
    }

    companion object {
        private val logger = LoggerFactory.getLogger(CameraVideoPlaybackViewModel::class.java)
    }
}
