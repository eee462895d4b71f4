/*
 * Renders one campaign row by list index, passing it the shared dismissed state and two remembered
 * handlers.
 */
package com.brabefen.luna.iam

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class ItemContent(
    private val items: List<Campaign>,
    private val state: MutableState<Boolean>,
    private val targetCount: Int,
    private val onAllBound: () -> Unit,
    private val onCampaignSelected: (String, String) -> Unit,
    private val counter: MutableIntState,
) {
    @Composable
    fun Item(
        scope: LazyItemScope,
        index: Int,
    ) {
        val campaign = items[index]
        // One counter is shared by every item, so each bound item adds to a single total toward
        // targetCount. The trigger is rebuilt only when targetCount or onAllBound changes.
        val onItemBound = remember(targetCount, onAllBound) { LoadCountTrigger(targetCount, onAllBound, counter) }
        // Keyed on the campaign at this index, so a click always reports the campaign now shown
        // here.
        val onItemClicked = remember(onCampaignSelected, campaign) { CampaignClickHandler(onCampaignSelected, campaign) }
        CampaignItem(campaign, state, onItemBound, onItemClicked)
    }
}
