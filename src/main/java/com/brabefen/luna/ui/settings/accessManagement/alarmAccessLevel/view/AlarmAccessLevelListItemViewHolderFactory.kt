/*
 * Turns a row's view type into its holder. Only view type 1 is known, and the alarm access level
 * view model gives that type to both of its rows.
 */
package com.brabefen.luna.ui.settings.accessManagement.alarmAccessLevel.view

import android.view.View
import com.brabefen.luna.orchestra.util.recycler.ViewHolderFactory
import com.brabefen.luna.orchestra.util.recycler.viewholder.BaseListItemModelViewHolder
import com.brabefen.luna.ui.settings.accessManagement.alarmAccessLevel.model.AlarmAccessLevelItemIdentifier
import com.brabefen.luna.ui.settings.accessManagement.alarmAccessLevel.model.AlarmAccessLevelListItemData

/** The holder of each row of the alarm access level list: view type 1, a level row. */
class AlarmAccessLevelListItemViewHolderFactory :
    ViewHolderFactory<BaseListItemModelViewHolder<AlarmAccessLevelItemIdentifier, AlarmAccessLevelListItemData>> {

    override fun create(view: View, viewType: Int): BaseListItemModelViewHolder<AlarmAccessLevelItemIdentifier, AlarmAccessLevelListItemData> =
        when (viewType) {
            // Any other view type throws, so a new kind of row needs a case here as well as its
            // view type number on the list items.
            1 -> AlarmAccessLevelViewHolder(view)
            else -> throw IllegalArgumentException("No access level row of view type $viewType")
        }
}
