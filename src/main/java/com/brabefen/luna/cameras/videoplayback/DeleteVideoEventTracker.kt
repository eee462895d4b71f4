package com.brabefen.luna.cameras.videoplayback

import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Where the deletion of a recorded clip stands, app-wide: the clip player sets it, and the screens
 * listing clips (the activity feed) refresh once it is [CameraDeleteVideoState.Success].
 */
object DeleteVideoEventTracker {
    val eventData = MutableStateFlow<CameraDeleteVideoState>(CameraDeleteVideoState.Initial)
}
