package com.brabefen.luna.commons.camera

/** Size of a camera frame and the rotation, in degrees, that turns it upright. */
data class FrameMetadata(val width: Int, val height: Int, val rotation: Int)
