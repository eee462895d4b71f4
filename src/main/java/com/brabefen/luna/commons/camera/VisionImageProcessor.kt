package com.brabefen.luna.commons.camera

import androidx.camera.core.ImageProxy
import java.nio.ByteBuffer

/** Processes camera frames, as raw NV21 buffers or CameraX images, drawing its findings on the overlay. */
interface VisionImageProcessor<T : CameraSourceOverlay> {
    fun processByteBuffer(data: ByteBuffer, frameMetadata: FrameMetadata, cameraSourceOverlay: T)

    fun processImageProxy(imageProxy: ImageProxy, cameraSourceOverlay: T)

    fun stop()
}
