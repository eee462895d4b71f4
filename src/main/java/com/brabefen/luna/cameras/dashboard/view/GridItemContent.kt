/*
 * Renders one doorbell as a grid cell. The extension function finds the item's index with indexOf,
 * builds GridItemContent and invokes it at once. Invoke reads the doorbell, asks optionsProvider
 * for its display options and hands CameraThumbnail remembered callbacks. openLiveStream is wired
 * to thumbnail taps and openCameraSettings to the settings action.
 */
package com.brabefen.luna.cameras.dashboard.view

import android.content.Context
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.brabefen.luna.cameras.ThumbnailUtil
import com.brabefen.luna.cameras.components.CameraDisplayOptions
import com.brabefen.luna.cameras.components.CameraThumbnail
import com.brabefen.luna.model.doorbell.Doorbell

/**
 * Draws the [Doorbell] at the given grid index as a camera thumbnail.
 */
internal class GridItemContent(
    val items: List<Doorbell>,
    val optionsProvider: (doorbell: Doorbell) -> CameraDisplayOptions,
    val onClick: (doorbell: Doorbell) -> Unit,
    val onSecondaryClick: (doorbell: Doorbell) -> Unit,
    val context: Context
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // The extension passes items.indexOf(item), which is -1 when the item is absent, and this
        // lookup then throws IndexOutOfBoundsException.
        val doorbell = items[index]
        // Each remember is keyed on the doorbell as well as the handler or context, so a cell that
        // now shows another doorbell gets new callbacks instead of ones still bound to the old
        // doorbell.
        CameraThumbnail(
            title = doorbell.name,
            relativeTimeResolver = rememberDateResolver(),
            painter = ThumbnailUtil.getThumbnailPainter(doorbell),
            displayOptions = optionsProvider(doorbell),
            onThumbnailClicked = remember(
                onClick,
                doorbell,
            ) { GridDoorbellClickAction(onClick, doorbell) },
            onSettingsClicked = remember(
                onSecondaryClick,
                doorbell,
            ) { GridDoorbellSecondaryAction(onSecondaryClick, doorbell) },
            onWebContentClick = remember(context, doorbell) { GridWebContentLauncher(context, doorbell) }
        )
    }
}

/** The item of the camera [item] of [items], as the dashboard lays it out. */
@Composable
internal fun LazyGridItemScope.GridItemContent(
    item: Doorbell,
    items: List<Doorbell>,
    cameraDisplayOptions: (Doorbell) -> CameraDisplayOptions,
    openCameraSettings: (Doorbell) -> Unit,
    openLiveStream: (Doorbell) -> Unit,
    context: Context
) = GridItemContent(items, cameraDisplayOptions, openLiveStream, openCameraSettings, context)(this, items.indexOf(item))
