package com.brabefen.luna.ui.main.doorbell

import android.content.Context
import android.graphics.SurfaceTexture
import android.util.AttributeSet
import android.view.TextureView
import java.util.concurrent.CountDownLatch
import org.webrtc.EglBase
import org.webrtc.EglRenderer
import org.webrtc.RendererCommon
import org.webrtc.ThreadUtils
import org.webrtc.VideoFrame
import org.webrtc.VideoSink

/**
 * Draws the frames of a live video call on its SurfaceTexture through WebRTC's EGL renderer, sharing
 * the call's EGL context. [init] before frames come, [release] when the call ends.
 */
class TextureViewRenderer @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : IVZoomTextureView(context, attrs), VideoSink, TextureView.SurfaceTextureListener {

    private val eglRenderer = EglRenderer("TextureViewRenderer")
    private var rendererEvents: RendererCommon.RendererEvents? = null
    private var initialised = false

    init {
        surfaceTextureListener = this
    }

    fun init(
        sharedContext: EglBase.Context?,
        rendererEvents: RendererCommon.RendererEvents?,
        configAttributes: IntArray,
        drawer: RendererCommon.GlDrawer
    ) {
        this.rendererEvents = rendererEvents
        eglRenderer.init(sharedContext, configAttributes, drawer)
        initialised = true
        surfaceTexture?.let { eglRenderer.createEglSurface(it) }
    }

    fun release() {
        if (initialised) {
            eglRenderer.release()
            initialised = false
        }
    }

    override fun onFrame(frame: VideoFrame) {
        if (initialised) eglRenderer.onFrame(frame)
    }

    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
        if (initialised) eglRenderer.createEglSurface(surface)
    }

    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {}

    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
        if (initialised) {
            val latch = CountDownLatch(1)
            eglRenderer.releaseEglSurface { latch.countDown() }
            ThreadUtils.awaitUninterruptibly(latch)
        }
        return true
    }

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {}
}
