/*
 * Maps the schedule list's view types to row holders; the numbers must match those the view model
 * builds its rows with: 1 always, 2 temporary, 3 recurring.
 */
package com.brabefen.luna.ui.settings.accessManagement.alarmaccessschedule.view

import android.view.View
import com.brabefen.luna.orchestra.util.recycler.ViewHolderFactory
import com.brabefen.luna.orchestra.util.recycler.viewholder.BaseListItemModelViewHolder
import com.brabefen.luna.ui.settings.accessManagement.alarmaccessschedule.model.AlarmAccessScheduleItemIdentifier
import com.brabefen.luna.ui.settings.accessManagement.alarmaccessschedule.model.AlarmAccessScheduleListItemData

/** The holder of each row of the alarm access schedule list by its view type: 1 always, 2 temporary, 3 recurring. */
class AlarmAccessScheduleListItemViewHolderFactory :
    ViewHolderFactory<BaseListItemModelViewHolder<AlarmAccessScheduleItemIdentifier, AlarmAccessScheduleListItemData>> {

    override fun create(view: View, viewType: Int): BaseListItemModelViewHolder<AlarmAccessScheduleItemIdentifier, AlarmAccessScheduleListItemData> =
        when (viewType) {
            1 -> AlwaysViewHolder(view)
            2 -> TemporaryViewHolder(view)
            3 -> RecurringViewHolder(view)
            else -> throw IllegalArgumentException("No alarm access schedule row of view type $viewType")
        }
}
