package com.brabefen.luna.cameras.dashboard.view

import android.content.Context
import androidx.compose.foundation.ExperimentalFoundationApi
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
) :
    @Composable LazyItemScope.(Int) -> Unit {
    /**
     * Needed because animateItemPlacement is an experimental foundation API.
     */
    @OptIn(ExperimentalFoundationApi::class)
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the list access throws.
        val doorbell = items[index]
        // Each remember is keyed on its handler or context and the doorbell. A callback is rebuilt
        // only when one of those changes, so recompositions keep the same instances.
        // animateItemPlacement needs the LazyItemScope receiver, hence the with(scope).
        CameraThumbnail(
            modifier = with(scope) { Modifier.animateItemPlacement() },
            title = doorbell.name,
            dateResolver = rememberDateResolver(),
            painter = ThumbnailUtil.getThumbnailPainter(doorbell),
            options = optionsProvider(doorbell),
            forwardsCallback = remember(onClick, doorbell) { DoorbellClickAction(onClick, doorbell) },
            secondaryCallback = remember(
                onSecondaryClick,
                doorbell,
            ) { DoorbellSecondaryAction(onSecondaryClick, doorbell) },
            webReasonCallback = remember(context, doorbell) { WebContentLauncher(context, doorbell) }
        )
    }
}
