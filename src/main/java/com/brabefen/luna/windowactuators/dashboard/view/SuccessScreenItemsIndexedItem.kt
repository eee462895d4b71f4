package com.brabefen.luna.windowactuators.dashboard.view

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.brabefen.luna.commons.model.AAEDeviceType
import com.brabefen.luna.windowactuators.R
import com.brabefen.luna.windowactuators.model.settings.WindowActuatorRemote
import com.pelnetro.design.composables.card.PelneTroControlCard
import com.pelnetro.design.theme.Icons

/**
 * Item content of the remotes grid: a control card for the remote at the index.
 *
 * @property items the remotes shown in the grid
 * @property onClick the handler the card's click action is built from
 */
class SuccessScreenItemsIndexedItem(
    private val items: List<WindowActuatorRemote>,
    private val onClick: (AAEDeviceType?, Int) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // items[index] throws when index is outside the list, so the grid's item count must equal
        // items.size.
        val remote = items[index]
        val remoteName = remote.remoteName
        // A remote without a location shows the no_location text instead.
        val locationName = remote.location?.locationName ?: stringResource(R.string.no_location)
        val isOnline = remote.isOnline
        // The click action is rebuilt only when onClick or index changes, not when a different
        // remote moves to this index.
        PelneTroControlCard(
            title = remoteName,
            subtitle = locationName,
            isActive = isOnline,
            icon = Icons.WA_REMOTE,
            onClick = remember(onClick, index) { RemoteClickAction(onClick, index) }
        )
    }
}
