/*
 * Renders the temporary schedule option: start/end date and time fields, whose container and
 * selection marker show only while the option is selected. Init tags the two date fields with
 * WaAccessScheduleDate values and the two time fields with WaAccessScheduleTime values, then
 * routes all four to handleDateClick. That handler forwards the tag through submitClickAction so
 * the receiver knows which field to edit, while a tap on the row itself submits a click with no
 * data. onBind formats the rule's start and end in the schedule's resolvedTZ and shows a time zone
 * label beside each time only when the formatter returns one.
 */
package com.brabefen.luna.ui.settings.accessManagement.windowaccessschedule.view

import android.view.View
import androidx.annotation.LayoutRes
import androidx.compose.runtime.internal.StabilityInferred
import com.brabefen.luna.R
import com.brabefen.luna.databinding.Gmv2ItemLockAccessScheduleTemporaryBinding
import com.brabefen.luna.orchestra.util.DateTimeUtil
import com.brabefen.luna.orchestra.util.recycler.model.ListItemModel
import com.brabefen.luna.orchestra.util.recycler.viewholder.BaseListItemModelViewHolder
import com.brabefen.luna.ui.settings.accessManagement.windowaccessschedule.model.WaAccessScheduleDate
import com.brabefen.luna.ui.settings.accessManagement.windowaccessschedule.model.WaAccessScheduleTime
import com.brabefen.luna.ui.settings.accessManagement.windowaccessschedule.model.WindowAccessSchedule
import com.brabefen.luna.ui.settings.accessManagement.windowaccessschedule.model.WindowAccessScheduleItemIdentifier
import com.brabefen.luna.ui.settings.accessManagement.windowaccessschedule.model.WindowAccessScheduleListItemData
import org.slf4j.Logger
import org.slf4j.LoggerFactory

@StabilityInferred(parameters = 0)
class TemporaryViewHolder(itemView: View) : BaseListItemModelViewHolder<WindowAccessScheduleItemIdentifier, WindowAccessScheduleListItemData>(itemView) {

    val binding = Gmv2ItemLockAccessScheduleTemporaryBinding.bind(itemView)

    init {
        binding.startDate.setTag(R.id.view_tag, WaAccessScheduleDate.START_DATE)
        binding.endDate.setTag(R.id.view_tag, WaAccessScheduleDate.END_DATE)
        binding.startTime.setTag(R.id.view_tag, WaAccessScheduleTime.START_TIME)
        binding.endTime.setTag(R.id.view_tag, WaAccessScheduleTime.END_TIME)
        binding.startDate.setOnClickListener(::handleDateClick)
        binding.endDate.setOnClickListener(::handleDateClick)
        // The time fields share handleDateClick; their WaAccessScheduleTime tag, as opposed to a
        // WaAccessScheduleDate tag, tells them apart downstream.
        binding.startTime.setOnClickListener(::handleDateClick)
        binding.endTime.setOnClickListener(::handleDateClick)

        binding.root.setOnClickListener {
            submitClickAction()
        }
    }

    private fun handleDateClick(view: View) {
        submitClickAction(data = view.getTag(R.id.view_tag))
    }

    override fun onBind(listItemModel: ListItemModel<WindowAccessScheduleItemIdentifier, out WindowAccessScheduleListItemData>) {
        // Assumes the bound item's accessSchedule is Temporary; any other subtype makes this cast
        // throw ClassCastException.
        val temporary = listItemModel.data.accessSchedule as WindowAccessSchedule.Temporary
        val isSelectable = listItemModel.data.attributes.isSelectable
        val isSelected = listItemModel.data.attributes.isSelected
        binding.accessScheduleContainer.visibility = if (isSelected) View.VISIBLE else View.GONE
        binding.selection.visibility = if (isSelected) View.VISIBLE else View.GONE

        // Only clickability follows isSelectable here; the fields' enabled state is not changed.
        binding.root.isClickable = isSelectable
        binding.startDate.isClickable = isSelectable
        binding.endDate.isClickable = isSelectable
        binding.startTime.isClickable = isSelectable
        binding.endTime.isClickable = isSelectable

        //Show the timezones of the start and end times
        val timesResolvedTZ = (listItemModel.data.accessSchedule as WindowAccessSchedule.Temporary).resolvedTZ
        // The date and the time of each end come from the same rule instant in the same
        // resolvedTZ, so the shown date and time agree with each other.
        binding.startDate.text = DateTimeUtil.getShortDateNoTimeZone(temporary.rule.startTime, timesResolvedTZ)
        binding.endDate.text = DateTimeUtil.getShortDateNoTimeZone(temporary.rule.endTime, timesResolvedTZ)
        // Each call returns a pair of (time text, time zone label); a null label means no zone is
        // to be shown for that time.
        val (startTime, startTimeTimezone) = DateTimeUtil.getShortTimeAutoAppendTimeZone(temporary.rule.startTime, timesResolvedTZ)
        val (endTime, endTimeTimezone) = DateTimeUtil.getShortTimeAutoAppendTimeZone(temporary.rule.endTime, timesResolvedTZ)
        binding.startTime.text = startTime
        binding.endTime.text = endTime
        // Visibility is reassigned on every bind. A label that gets no new text below is therefore
        // GONE, and its old text from a recycled item never shows.
        binding.startTimeTimezone.visibility = if (startTimeTimezone != null) View.VISIBLE else View.GONE
        binding.endTimeTimezone.visibility = if (endTimeTimezone != null) View.VISIBLE else View.GONE
        if (startTimeTimezone != null) {
            binding.startTimeTimezone.text = startTimeTimezone
        }
        if (endTimeTimezone != null) {
            binding.endTimeTimezone.text = endTimeTimezone
        }
        // Reassigned on every bind so that a recycled row never keeps the previous item's selected
        // state.
        binding.root.isSelected = isSelected
    }

    companion object {
        @LayoutRes
        const val LAYOUT: Int = R.layout.gmv2_item_lock_access_schedule_temporary
        private val logger: Logger = LoggerFactory.getLogger(TemporaryViewHolder::class.java.simpleName)
    }
}
