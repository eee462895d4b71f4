/*
 * Turns a view type into the holder for a row of the lock access schedule list. Any type other
 * than 1, 2 or 3 throws IllegalArgumentException, so a row model with another view type fails when
 * its holder is made.
 */
package com.brabefen.luna.ui.settings.accessManagement.lockaccessschedule.view

import android.view.View
import com.brabefen.luna.orchestra.util.recycler.ViewHolderFactory
import com.brabefen.luna.orchestra.util.recycler.viewholder.BaseListItemModelViewHolder
import com.brabefen.luna.ui.settings.accessManagement.lockaccessschedule.model.LockAccessScheduleItemIdentifier
import com.brabefen.luna.ui.settings.accessManagement.lockaccessschedule.model.LockAccessScheduleListItemData

/** The holder of each row of the lock access schedule list by its view type: 1 always, 2 temporary, 3 recurring. */
class LockAccessScheduleListItemViewHolderFactory :
    ViewHolderFactory<BaseListItemModelViewHolder<LockAccessScheduleItemIdentifier, LockAccessScheduleListItemData>> {

    /**
     * These numbers must stay equal to the view types LockAccessScheduleViewModel builds its rows
     * with. Changing one side alone binds a row to the wrong holder or throws.
     */
    override fun create(view: View, viewType: Int): BaseListItemModelViewHolder<LockAccessScheduleItemIdentifier, LockAccessScheduleListItemData> =
        when (viewType) {
            1 -> AlwaysViewHolder(view)
            2 -> TemporaryViewHolder(view)
            3 -> RecurringViewHolder(view)
            else -> throw IllegalArgumentException("No lock access schedule row of view type $viewType")
        }
}
