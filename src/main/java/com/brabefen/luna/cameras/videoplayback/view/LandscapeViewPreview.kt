/*
 * Builds a composable preview of the landscape layout, passing placeholder arguments and bound
 * method references so it renders without live playback data.
 */
package com.brabefen.luna.cameras.videoplayback.view

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.brabefen.luna.cameras.videoplayback.CameraDeleteVideoState

// Shows LandscapeView with no-op callbacks and a delete in progress.
internal object LandscapeViewPreview {
    /**
     * Arguments are positional, so their order must match LandscapeView's parameter list; the null
     * and the trailing true are passed as they stand.
     */
    @Composable
    internal fun Content() { LandscapeView(
        Modifier,
        this@LandscapeViewPreview::onIndexChanged,
        null,
        @Composable { LandscapeEmptyContent.Content() },
        this@LandscapeViewPreview::onCancel, 
        this@LandscapeViewPreview::onConfirm, 
        this@LandscapeViewPreview::onRetry, 
        CameraDeleteVideoState.Progress,
        true,
    ) } 
    /**
     * The retry, confirm and cancel handlers ignore their calls, so pressing those controls
     * changes nothing in the preview.
     */
    private fun onRetry() { } 
    private fun onConfirm() { } 
    private fun onCancel() { } 
    /**
     * Takes the new index but discards it.
     */
    fun onIndexChanged(
index: Int,
) { } 
}
