package com.brabefen.luna.cameras.videoplayback

/** Where the taking of a picture of the clip's frame stands. */
sealed class CameraSnapshotState {
    object Idle : CameraSnapshotState()
    object TakingSnapshot : CameraSnapshotState()
    object Success : CameraSnapshotState()
}
