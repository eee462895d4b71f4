package com.brabefen.luna.cameras.livestream

import com.brabefen.luna.model.Lock
import com.brabefen.luna.model.bridge.RemoteLockStatus
import com.brabefen.luna.ui.main.doorbell.IVZoomTextureView
import com.pelnetro.design.theme.Icons

/** What the live-stream screen shows of the camera and its controls while a stream runs. */
data class LiveStreamScreenModel(
    /** The camera's name, shown over the video. */
    val title: String = "",
    val videoScaleType: IVZoomTextureView.ScaleType = IVZoomTextureView.ScaleType.FIT,
    val enableIncomingSound: Boolean = true,
    val enableOutgoingSound: Boolean = false,
    val isRecording: Boolean = false,
    /** Seconds since the camera reported that on-demand recording started. */
    val recordingDuration: Int = 0,
    val recordVideoIcon: Icons = Icons.VIDEO_CAMERA_SLASH,
    val isPlayPauseEnabled: Boolean = true,
    val isSpotlightEnabled: Boolean = false,
    val isSirenEnabled: ToggleButtonState = ToggleButtonState.UNAVAILABLE,
    /** 0..1: how far the running siren is through its sounding time. */
    val sirenProgress: Float = 0f,
    /** The lock the camera is paired with, once it is loaded. */
    val lock: Lock? = null,
    val hasConnectedLock: Boolean = false,
    val lockStatus: RemoteLockStatus? = null,
)
