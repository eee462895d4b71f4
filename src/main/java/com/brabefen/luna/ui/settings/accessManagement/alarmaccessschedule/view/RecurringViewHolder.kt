/*
 * Shows the "recurring" choice in an alarm access schedule list, with seven day toggles and start
 * and end time fields. Each child view carries a tag holding its day or its time key, so shared
 * click handlers can tell which view fired. A day tap flips that day's selected state at once and
 * reports the day and its new state through submitModificationAction. A time tap reports the tag
 * as the click's action type, and a tap elsewhere on the row submits a plain click. onBind then
 * replaces all of this local state with the model's recurrence rule and attributes.
 */
package com.brabefen.luna.ui.settings.accessManagement.alarmaccessschedule.view

import android.view.View
import android.widget.TextView
import androidx.annotation.LayoutRes
import androidx.core.view.isVisible
import biweekly.util.DayOfWeek
import com.brabefen.luna.R
import com.brabefen.luna.databinding.Gmv2ItemLockAccessScheduleRecurringBinding
import com.brabefen.luna.orchestra.util.DateTimeUtil
import com.brabefen.luna.orchestra.util.recycler.model.ListItemModel
import com.brabefen.luna.orchestra.util.recycler.viewholder.BaseListItemModelViewHolder
import com.brabefen.luna.ui.settings.accessManagement.alarmaccessschedule.model.AlarmAccessSchedule
import com.brabefen.luna.ui.settings.accessManagement.alarmaccessschedule.model.AlarmAccessScheduleItemIdentifier
import com.brabefen.luna.ui.settings.accessManagement.alarmaccessschedule.model.AlarmAccessScheduleListItemData
import com.brabefen.luna.ui.settings.accessManagement.alarmaccessschedule.model.AlarmAccessScheduleTime
import com.brabefen.luna.utils.LocaleUtils
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Handles the recurring scenario for configuring an Alarm Access Schedule option.
 */
class RecurringViewHolder(itemView: View): BaseListItemModelViewHolder<AlarmAccessScheduleItemIdentifier, AlarmAccessScheduleListItemData>(itemView) {
    companion object {
        @LayoutRes
        internal const val LAYOUT = R.layout.gmv2_item_lock_access_schedule_recurring
        private val logger: Logger = LoggerFactory.getLogger(RecurringViewHolder::class.java.simpleName)
    }

    // view binding
    private val binding: Gmv2ItemLockAccessScheduleRecurringBinding = Gmv2ItemLockAccessScheduleRecurringBinding.bind(itemView)

    /**
     * Links each day to its toggle view; the same map drives the setup in init and the redraw in
     * onBind.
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
        // basic init of our child views
        val dayClickFunction = ::handleDayClick
        dayViews.forEach {
            it.value.setText(LocaleUtils.getDayOfWeek(it.key))
            // The day is stored on the view itself so that handleDayClick can recover it without a
            // lookup.
            it.value.setTag(R.id.list_item_model_data_tag_key, it.key)
            it.value.setOnClickListener(dayClickFunction)
        }

        // These tags become the actionType in onTimeClick, which tells the receiver whether the
        // start or the end time was tapped.
        binding.startTime.setTag(R.id.list_item_model_data_tag_key, AlarmAccessScheduleTime.START_TIME)
        binding.endTime.setTag(R.id.list_item_model_data_tag_key, AlarmAccessScheduleTime.END_TIME)

        binding.startTime.setOnClickListener(this::onTimeClick)
        binding.endTime.setOnClickListener(this::onTimeClick)

        binding.root.setOnClickListener {
            submitClickAction()
        }
    }

    /**
     * Toggles the selection of the clicked day and reports the change.
     */
    private fun handleDayClick(view: View) {
        val day = view.getTag(R.id.list_item_model_data_tag_key) as DayOfWeek
        // The new state is shown before the model changes; for example, tapping an unselected
        // Monday marks it selected and submits MONDAY to true. The next bind resets it to whatever
        // the rule contains.
        val selected = !view.isSelected
        view.isSelected = selected
        submitModificationAction(day to selected, day)
    }

    /**
     * Reports a click on the start or end time field.
     */
    private fun onTimeClick(view: View) {
        val whichTime = view.getTag(R.id.list_item_model_data_tag_key)
        submitClickAction(actionType = whichTime)
    }

    override fun onBind(listItemModel: ListItemModel<AlarmAccessScheduleItemIdentifier, out AlarmAccessScheduleListItemData>) {
        val isSelected = listItemModel.data.attributes.isSelected
        val isSelectable = listItemModel.data.attributes.isSelectable

        binding.apply {
            root.isSelected = isSelected
            root.isClickable = isSelectable
            // The selection marker and the day and time container are visible only while this row
            // is the selected one.
            this.selection.isVisible = isSelected
            this.accessScheduleContainer.isVisible = isSelected
            this.startTime.isEnabled = isSelectable
            this.endTime.isEnabled = isSelectable
        }

        // Requires a Recurring schedule; any other subtype makes this cast throw a
        // ClassCastException.
        val alarmAccessSchedule = listItemModel.data.accessSchedule as AlarmAccessSchedule.Recurring
        val rule = alarmAccessSchedule.rule
        val days = rule.recurrenceDays

        dayViews.forEach {
            // A day shows as selected exactly when the rule's recurrence days contain it.
            it.value.isSelected = days.contains(it.key)
            it.value.isClickable = isSelectable
        }

        val timeZone = listItemModel.data.accessSchedule.resolvedTimeZone

        // Don't show time zone offset
        binding.startTime.isClickable = isSelectable
        binding.endTime.isClickable = isSelectable
        // Only the text part of the returned pair is shown, and the separate time zone labels are
        // hidden below.
        binding.startTime.text = DateTimeUtil.getShortTimeAutoAppendTimeZone(rule.startTime, timeZone, false).first
        binding.endTime.text = DateTimeUtil.getShortTimeAutoAppendTimeZone(rule.endTime, timeZone, false).first
        binding.startTimeTimezone.isVisible = false
        binding.endTimeTimezone.isVisible = false
    }
}
