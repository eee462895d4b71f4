package com.brabefen.luna.cameras.videoplayback

/** Where the deletion of a recorded clip stands. */
sealed class CameraDeleteVideoState {
    object Initial : CameraDeleteVideoState()
    object Progress : CameraDeleteVideoState()
    object Success : CameraDeleteVideoState()
    object Failure : CameraDeleteVideoState()
}
