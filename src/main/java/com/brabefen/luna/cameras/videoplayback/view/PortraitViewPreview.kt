/*
 * Builds a composable preview of the portrait layout, feeding fixed states and bound no-op
 * handlers so it renders without live playback data.
 */
package com.brabefen.luna.cameras.videoplayback.view

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.brabefen.luna.cameras.videoplayback.CameraDeleteVideoState
import com.brabefen.luna.cameras.videoplayback.CameraVideoEventDataState

// Shows PortraitView with no-op callbacks and an event data error.
internal object PortraitViewPreview {
    /**
     * Arguments are positional and must follow PortraitView's parameter order; the error wraps a
     * bare Exception with no message, and 29984L is passed as a fixed value.
     */
    @Composable
    internal fun Content() { PortraitView(
        Modifier,
        this@PortraitViewPreview::onIndexChanged,
        null,
        CameraVideoEventDataState.Error(Exception()),
        @Composable { PortraitEmptyContent.Content() },
        this@PortraitViewPreview::onCancel, 
        this@PortraitViewPreview::onConfirm, 
        this@PortraitViewPreview::onRetry, 
        29984L,
        CameraDeleteVideoState.Initial,
        this@PortraitViewPreview::onDismiss,
    ) } 
    /**
     * Each handler here ignores its call, so dismiss, retry, confirm, cancel and index changes
     * leave the preview as it is.
     */
    private fun onDismiss() { } 
    private fun onRetry() { } 
    private fun onConfirm() { } 
    private fun onCancel() { } 
    private fun onIndexChanged(
index: Int,
) { } 
}
