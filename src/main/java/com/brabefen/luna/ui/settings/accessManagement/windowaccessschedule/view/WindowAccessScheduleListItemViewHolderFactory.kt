/*
 * Maps a list row's view type to the holder that draws it; the numbers must match the view types
 * that the window access schedule view model gives its rows.
 */
package com.brabefen.luna.ui.settings.accessManagement.windowaccessschedule.view

import android.view.View
import com.brabefen.luna.orchestra.util.recycler.ViewHolderFactory
import com.brabefen.luna.orchestra.util.recycler.viewholder.BaseListItemModelViewHolder
import com.brabefen.luna.ui.settings.accessManagement.windowaccessschedule.model.WindowAccessScheduleItemIdentifier
import com.brabefen.luna.ui.settings.accessManagement.windowaccessschedule.model.WindowAccessScheduleListItemData

/** The holder of each row of the window access schedule list by its view type: 1 always, 2 temporary, 3 recurring. */
class WindowAccessScheduleListItemViewHolderFactory :
    ViewHolderFactory<BaseListItemModelViewHolder<WindowAccessScheduleItemIdentifier, WindowAccessScheduleListItemData>> {

    /**
     * Any other view type throws, so a row built with a type outside 1 to 3 fails when its holder
     * is created instead of being drawn by the wrong holder.
     */
    override fun create(view: View, viewType: Int): BaseListItemModelViewHolder<WindowAccessScheduleItemIdentifier, WindowAccessScheduleListItemData> =
        when (viewType) {
            1 -> AlwaysViewHolder(view)
            2 -> TemporaryViewHolder(view)
            3 -> RecurringViewHolder(view)
            else -> throw IllegalArgumentException("No window access schedule row of view type $viewType")
        }
}
