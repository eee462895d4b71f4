/*
 * Renders the recurring schedule option: a row with seven day toggles and start/end time fields,
 * whose container and selection marker show only while the option is selected. Init labels each
 * day view and tags it with its DayOfWeek, tags the time fields with WaAccessScheduleTime values
 * and wires the listeners. The handlers read these tags back to report which control was touched.
 * A day tap flips that view's selected state and submits (day, newState) as a modification, a time
 * tap submits a click carrying its tag, and the next onBind overwrites all of it from the
 * schedule's rule.
 */
package com.brabefen.luna.ui.settings.accessManagement.windowaccessschedule.view

import android.view.View
import android.widget.TextView
import androidx.annotation.LayoutRes
import androidx.compose.runtime.internal.StabilityInferred
import biweekly.util.DayOfWeek
import com.brabefen.luna.R
import com.brabefen.luna.databinding.Gmv2ItemLockAccessScheduleRecurringBinding
import com.brabefen.luna.orchestra.util.DateTimeUtil
import com.brabefen.luna.orchestra.util.recycler.model.ListItemModel
import com.brabefen.luna.orchestra.util.recycler.viewholder.BaseListItemModelViewHolder
import com.brabefen.luna.ui.settings.accessManagement.windowaccessschedule.model.WaAccessScheduleTime
import com.brabefen.luna.ui.settings.accessManagement.windowaccessschedule.model.WindowAccessSchedule
import com.brabefen.luna.ui.settings.accessManagement.windowaccessschedule.model.WindowAccessScheduleItemIdentifier
import com.brabefen.luna.ui.settings.accessManagement.windowaccessschedule.model.WindowAccessScheduleListItemData
import com.brabefen.luna.utils.LocaleUtils
import org.slf4j.Logger
import org.slf4j.LoggerFactory

@StabilityInferred(parameters = 0)
class RecurringViewHolder(itemView: View) : BaseListItemModelViewHolder<WindowAccessScheduleItemIdentifier, WindowAccessScheduleListItemData>(itemView) {

    val binding = Gmv2ItemLockAccessScheduleRecurringBinding.bind(itemView)
    /**
     * Keyed by DayOfWeek so that init and onBind can handle all seven day views in one loop, each
     * entry on its own.
     */
    private val dayViews: Map<DayOfWeek, TextView> = mapOf(
        DayOfWeek.SUNDAY to binding.sunday,
        DayOfWeek.MONDAY to binding.monday,
        DayOfWeek.TUESDAY to binding.tuesday,
        DayOfWeek.WEDNESDAY to binding.wednesday,
        DayOfWeek.THURSDAY to binding.thursday,
        DayOfWeek.FRIDAY to binding.friday,
        DayOfWeek.SATURDAY to binding.saturday
    )

    init {
        dayViews.forEach {
            it.value.text = LocaleUtils.getDayOfWeek(it.key)
            // The tag is how handleDayClick recovers the day from the clicked view.
            it.value.setTag(R.id.view_tag, it.key)
            it.value.setOnClickListener(::handleDayClick)
        }
        binding.startTime.setTag(R.id.view_tag, WaAccessScheduleTime.START_TIME)
        binding.endTime.setTag(R.id.view_tag, WaAccessScheduleTime.END_TIME)
        binding.startTime.setOnClickListener(::onTimeClick)
        binding.endTime.setOnClickListener(::onTimeClick)

        binding.root.setOnClickListener {
            submitClickAction()
        }
    }

    private fun handleDayClick(view: View) {
        // The cast relies on the DayOfWeek tag that init sets on every day view.
        val day: DayOfWeek = view.getTag(R.id.view_tag) as DayOfWeek
        // For example, an unselected MONDAY view becomes selected and Pair(MONDAY, true) is
        // submitted; the following onBind sets isSelected again from rule.recurrenceDays.
        val selected = !view.isSelected
        view.isSelected = selected
        submitModificationAction(Pair(day, selected), day)
    }

    private fun onTimeClick(view: View) {
        // data is the view's WaAccessScheduleTime tag, so the receiver can tell START_TIME from
        // END_TIME.
        submitClickAction(data = view.getTag(R.id.view_tag))
    }

    override fun onBind(listItemModel: ListItemModel<WindowAccessScheduleItemIdentifier, out WindowAccessScheduleListItemData>) {
        val isSelected = listItemModel.data.attributes.isSelected
        val isSelectable = listItemModel.data.attributes.isSelectable
        binding.root.isSelected = isSelected
        binding.root.isClickable = isSelectable
        binding.selection.visibility = if (isSelected) View.VISIBLE else View.GONE
        binding.accessScheduleContainer.visibility = if (isSelected) View.VISIBLE else View.GONE
        binding.startTime.isEnabled = isSelectable
        binding.endTime.isEnabled = isSelectable

        // Assumes this holder is bound only to items whose accessSchedule is Recurring; any other
        // subtype makes this cast throw ClassCastException.
        val rule = (listItemModel.data.accessSchedule as WindowAccessSchedule.Recurring).rule

        //Update the day selections
        val recurrenceData = rule.recurrenceDays

        // Every day is reassigned, not just those in recurrenceDays, so a recycled holder drops
        // stale selections; e.g. days {MONDAY, FRIDAY} leave the other five unselected.
        dayViews.forEach {
            it.value.isSelected = recurrenceData.contains(it.key)
            it.value.isClickable = isSelectable
        }

        //Show the times in the schedule's resolved time zone; the time zone labels stay hidden
        val tzOfTimesToDisplay = (listItemModel.data.accessSchedule as WindowAccessSchedule.Recurring).resolvedTZ
        binding.startTime.isClickable = isSelectable
        binding.endTime.isClickable = isSelectable
        // Only the first element of the returned pair is used as the text; the time zone label
        // views are hidden just below.
        binding.startTime.text = DateTimeUtil.getShortTimeAutoAppendTimeZone(rule.startTime, tzOfTimesToDisplay, false).first
        binding.endTime.text = DateTimeUtil.getShortTimeAutoAppendTimeZone(rule.endTime, tzOfTimesToDisplay, false).first
        binding.startTimeTimezone.visibility = View.GONE
        binding.endTimeTimezone.visibility = View.GONE
    }

    companion object {
        @LayoutRes
        const val LAYOUT: Int = R.layout.gmv2_item_lock_access_schedule_recurring
        private val logger: Logger = LoggerFactory.getLogger(RecurringViewHolder::class.java.simpleName)
    }
}
