/*
 * Shows a weekly recurring schedule as seven day toggles plus start and end times. Construction
 * labels each day view through LocaleUtils and tags it with its DayOfWeek. It tags the two time
 * views with WhichTime under the same tag key. A tap on a day is reported as a modification
 * action, and a tap on a time is reported as a click action that carries that tag. onBind restores
 * the day selection from the rule's recurrence days and formats both times in the resolved time
 * zone.
 */
package com.brabefen.luna.ui.settings.accessManagement.lockaccessschedule.view

import android.view.View

import biweekly.util.DayOfWeek

import com.brabefen.luna.R
import com.brabefen.luna.databinding.Gmv2ItemLockAccessScheduleRecurringBinding
import com.brabefen.luna.orchestra.util.DateTimeUtil
import com.brabefen.luna.orchestra.util.recycler.model.ListItemModel
import com.brabefen.luna.orchestra.util.recycler.viewholder.BaseListItemModelViewHolder
import com.brabefen.luna.ui.settings.accessManagement.lockaccessschedule.model.LockAccessSchedule
import com.brabefen.luna.ui.settings.accessManagement.lockaccessschedule.model.LockAccessScheduleItemIdentifier
import com.brabefen.luna.ui.settings.accessManagement.lockaccessschedule.model.LockAccessScheduleListItemData
import com.brabefen.luna.ui.settings.accessManagement.lockaccessschedule.model.WhichTime
import com.brabefen.luna.utils.LocaleUtils

import org.slf4j.Logger
import org.slf4j.LoggerFactory

class RecurringViewHolder(itemView: View) : BaseListItemModelViewHolder<LockAccessScheduleItemIdentifier, LockAccessScheduleListItemData>(itemView) {

    private val binding = Gmv2ItemLockAccessScheduleRecurringBinding.bind(itemView)

    /**
     * One fixed pairing of days to views, used both in init and in onBind.
     */
    private val dayViews = mapOf(
            DayOfWeek.SUNDAY to binding.sunday,
            DayOfWeek.MONDAY to binding.monday,
            DayOfWeek.TUESDAY to binding.tuesday,
            DayOfWeek.WEDNESDAY to binding.wednesday,
            DayOfWeek.THURSDAY to binding.thursday,
            DayOfWeek.FRIDAY to binding.friday,
            DayOfWeek.SATURDAY to binding.saturday
    )

    init {
        // The listener flips the view's selection immediately, before any rebind. It submits a
        // Pair of the day and its new state, with the day as the second argument. For example,
        // tapping an unselected Monday sends (MONDAY, true).
        val dayClickListener = { view: View ->
            val day = view.getTag(2131429926) as DayOfWeek
            val dayIsCurrentlySelected = view.isSelected
            val newState = !dayIsCurrentlySelected

            view.isSelected = newState

            submitModificationAction(
                    day to newState, day
            )
        }

        dayViews.forEach { (day, textView) ->
            textView.text = LocaleUtils.getDayOfWeek(day)
            textView.setTag(2131429926, day)
            textView.setOnClickListener { dayClickListener(it) }
        }

        binding.startTime.setTag(2131429926, WhichTime.START_TIME)
        binding.endTime.setTag(2131429926, WhichTime.END_TIME)

        binding.startTime.setOnClickListener { handleTimeClick(it) }
        binding.endTime.setOnClickListener { handleTimeClick(it) }

        binding.root.setOnClickListener { handleClick(it) }
    }

    private fun handleClick(view: View) {
        submitClickAction()
    }

    private fun handleTimeClick(view: View) {
        // The tag set in init tells the receiver which time was tapped, either START_TIME or
        // END_TIME.
        submitClickAction(data = view.getTag(2131429926))
    }

    override fun onBind(listItemModel: ListItemModel<LockAccessScheduleItemIdentifier, out LockAccessScheduleListItemData>) {
        val isSelected = listItemModel.data.attributes.isSelected
        val isSelectable = listItemModel.data.attributes.isSelectable

        binding.run {
            root.isSelected = isSelected
            root.isClickable = isSelectable

            selection.visibility = if (isSelected) View.VISIBLE else View.GONE
            accessScheduleContainer.visibility = if (isSelected) View.VISIBLE else View.GONE

            startTime.isEnabled = isSelectable
            endTime.isEnabled = isSelectable
        }

        // Casts to LockAccessSchedule.Recurring, so binding an item with any other schedule type
        // throws ClassCastException.
        val rule = (listItemModel.data.accessSchedule as LockAccessSchedule.Recurring).rule
        val selectedDays = rule.recurrenceDays

        // Sets every day's selection from the rule's recurrence days. This replaces any toggle the
        // click listener made before this bind.
        dayViews.forEach { (day, textView) ->
            val isDaySelected = selectedDays.contains(day)

            textView.isSelected = isDaySelected
            textView.isClickable = isSelectable
        }

        val resolvedTimeZone = (listItemModel.data.accessSchedule as LockAccessSchedule.Recurring).resolvedTZ

        binding.startTime.isClickable = isSelectable
        binding.endTime.isClickable = isSelectable
        // Only the first element of the returned pair is shown. The separate time zone labels are
        // hidden below.
        binding.startTime.text = DateTimeUtil.getShortTimeAutoAppendTimeZone(rule.startTime, resolvedTimeZone, false).first
        binding.endTime.text = DateTimeUtil.getShortTimeAutoAppendTimeZone(rule.endTime, resolvedTimeZone, false).first
        binding.startTimeTimezone.visibility = View.GONE
        binding.endTimeTimezone.visibility = View.GONE

    }

    companion object {
        const val LAYOUT: Int = R.layout.gmv2_item_lock_access_schedule_recurring
        val logger: Logger = LoggerFactory.getLogger(RecurringViewHolder::class.java.simpleName)
    }
}
