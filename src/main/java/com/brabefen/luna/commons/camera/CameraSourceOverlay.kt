package com.brabefen.luna.commons.camera

/** What a camera preview draws over the picture for the frame being processed; cleared when a frame's scan ends. */
interface CameraSourceOverlay {
    fun clear()
}
