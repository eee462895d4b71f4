package com.brabefen.luna.cameras.dashboard.view

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.brabefen.luna.cameras.ThumbnailUtil
import com.brabefen.luna.cameras.components.CameraDisplayOptions
import com.brabefen.luna.cameras.components.CameraThumbnail
import com.brabefen.luna.model.doorbell.Doorbell

/**
 * Draws the [Doorbell] at the given column index as an animated camera thumbnail.
 */
internal class ColumnItemContent(
    val items: List<Doorbell>,
    val optionsProvider: (doorbell: Doorbell) -> CameraDisplayOptions,
    val onClick: (doorbell: Doorbell) -> Unit,
    val onSecondaryClick: (doorbell: Doorbell) -> Unit,
    val context: Context
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the list access throws.
        val doorbell = items[index]
        // Each remember is keyed on its handler or context and the doorbell. A callback is rebuilt
        // only when one of those changes, so recompositions keep the same instances.
        // animateItem needs the LazyItemScope receiver, hence the with(scope).
        CameraThumbnail(
            modifier = with(scope) { Modifier.animateItem() },
            title = doorbell.name,
            relativeTimeResolver = rememberDateResolver(),
            painter = ThumbnailUtil.getThumbnailPainter(doorbell),
            displayOptions = optionsProvider(doorbell),
            onThumbnailClicked = remember(onClick, doorbell) { DoorbellClickAction(onClick, doorbell) },
            onSettingsClicked = remember(
                onSecondaryClick,
                doorbell,
            ) { DoorbellSecondaryAction(onSecondaryClick, doorbell) },
            onWebContentClick = remember(context, doorbell) { WebContentLauncher(context, doorbell) }
        )
    }
}

/** The item of the camera [item] of [items], as the dashboard lays it out. */
@Composable
internal fun LazyItemScope.ColumnItemContent(
    item: Doorbell,
    items: List<Doorbell>,
    cameraDisplayOptions: (Doorbell) -> CameraDisplayOptions,
    openCameraSettings: (Doorbell) -> Unit,
    openLiveStream: (Doorbell) -> Unit,
    context: Context
) = ColumnItemContent(items, cameraDisplayOptions, openLiveStream, openCameraSettings, context)(this, items.indexOf(item))
