/*
 * Shows a full-screen list of cameras that the user reorders by long-pressing and dragging, and
 * passes each move to a DeviceListSorter that keeps the order. CameraDashboardReorderScreen sets
 * the close action to pop the navigation back stack and clears two reordering-tip preferences when
 * the screen goes away, then hands off to Content. Content builds the sorter once, links it to the
 * reorderable list state and draws each camera as a draggable card, with an optional tooltip on
 * top.
 */
package com.brabefen.luna.cameras.dashboard.view

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.Card
import androidx.compose.material.Scaffold
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.brabefen.luna.R

import com.brabefen.luna.cameras.dashboard.DeviceListSorter
import com.brabefen.luna.constants.Prefs
import com.brabefen.luna.model.doorbell.Doorbell
import com.brabefen.luna.ui.widgets.ArrowPosition
import com.brabefen.luna.ui.widgets.Tooltip
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.composables.PelneTroTopBar
import com.pelnetro.design.composables.listItem.PelneTroCompactItem
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme


import org.burnoutcrew.reorderable.detectReorderAfterLongPress
import org.burnoutcrew.reorderable.rememberReorderableLazyListState
import org.burnoutcrew.reorderable.reorderable
import org.burnoutcrew.reorderable.ReorderableItem

@Composable
fun CameraDashboardReorderScreen(
    cameras: List<Doorbell>,
    navController: NavController,
    showTooltip: Boolean,
    onDismissTooltip: () -> Unit
) {
    // Keyed on Unit, so it is set up once; onDispose runs when the screen leaves composition,
    // turning off both tip flags however the user exits.
    DisposableEffect(Unit) {
        onDispose {
            Prefs.showCameraReorderingTipsContent = false
            Prefs.showCameraReorderingTipsDashboard = false
        }
    }

    // The caller owns showTooltip and decides what dismissing the tooltip does.
    Content(cameras, { navController.popBackStack() }, showTooltip, onDismissTooltip)
}

@Composable
fun Content(
    list: List<Doorbell>,
    onBack: () -> Unit,
    showTooltip: Boolean,
    onDismissTooltip: () -> Unit
) {
    Scaffold(
        modifier = Modifier.fillMaxSize(),
        topBar = {
            PelneTroTopBar(
                text = stringResource(R.string.camera_dashboard_reorder_title),
                navIconId = Icons.XMARK.resId,
                onNavClick = onBack
            )
        },
        content = {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Column(
                    modifier = Modifier
                        .padding(it)
                        .fillMaxSize(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    val context = LocalContext.current
                    // With no keys, remember builds the sorter on first composition and keeps it
                    // across recompositions, so a later change to list does not rebuild it.
                    val listSorter = remember {
                        // list must not be empty, because first() throws on an empty list; a null
                        // houseID on the first camera falls back to the "default" sorter id.
                        val sorterId = list.first().houseID ?: "default"
                        DeviceListSorter(list, sorterId, context)
                    }

                    // The from and to indexes are row positions, and they match sortedDevices
                    // because rows are emitted in that order; dropping the row at position 2 onto
                    // position 1 calls swap(2, 1).
                    val state = rememberReorderableLazyListState(onMove = { from, to ->
                        listSorter.swap(from.index, to.index)
                    })

                    PelneTroParagraphMediumText(
                        Modifier.padding(MainTheme.dimens.spacing16),
                        stringResource(R.string.press_and_hold_to_drag_schedule_group)
                    )
                    // weight(1f) lets the list fill the height left under the instruction text,
                    // and reorderable(state) adds the drag handling.
                    LazyColumn(
                        modifier = Modifier
                            .weight(weight = 1f)
                            .reorderable(state),
                        state = state.listState,
                        verticalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        // Rows are emitted in the sorter's order so that the indexes given to
                        // onMove point at the same cameras.
                        val sortedCameras = listSorter.sortedDevices
                        // Cameras without an id get a key from their position
                        items(count = sortedCameras.size,
                              key = { index -> sortedCameras[index].id ?: "position-$index" }) { index ->
                            val camera = sortedCameras[index]
                            // The key ties this row to the drag tracking in the reorderable state.
                            ReorderableItem(reorderableState = state, key = camera.id) { isDragging ->
                                val elevation by animateDpAsState(if (isDragging) 12.dp else 0.dp, label = "Elevation Animation")
                                Card(elevation = elevation) {
                                    // Drag starts only after a long press, so a plain swipe still
                                    // scrolls the list.
                                    PelneTroCompactItem(
                                        modifier = Modifier.detectReorderAfterLongPress(state),
                                        title = camera.name,
                                        endIconId = Icons.HAMBURGER.resId
                                    )
                                }
                            }
                        }
                    }
                }

                // The tooltip is drawn above the list, centred by the Box, and stays shown until
                // the caller clears showTooltip.
                if (showTooltip) {
                    Tooltip(
                        text = stringResource(id = R.string.drag_hold_handle_to_reorder),
                        arrowPosition = ArrowPosition.FAR_END,
                        onDismiss = onDismissTooltip
                    )
                }
            }
        }
    )

}
