/*
 * Binds a temporary alarm access schedule list item to its row, showing start and end dates and
 * times in the schedule's resolved time zone. The init block tags each date and time view with its
 * field type and sends those clicks, and row clicks, through submitClickAction, so a listener can
 * tell from data1 which field was tapped. onBind then applies selection and selectability state
 * and fills in the text, showing a time zone label only when the time formatting returns one.
 */
package com.brabefen.luna.ui.settings.accessManagement.alarmaccessschedule.view

import android.view.View
import androidx.annotation.LayoutRes
import androidx.compose.runtime.internal.StabilityInferred
import com.brabefen.luna.R
import com.brabefen.luna.databinding.Gmv2ItemLockAccessScheduleTemporaryBinding
import com.brabefen.luna.orchestra.util.DateTimeUtil
import com.brabefen.luna.orchestra.util.recycler.model.ListItemModel
import com.brabefen.luna.orchestra.util.recycler.viewholder.BaseListItemModelViewHolder
import com.brabefen.luna.ui.settings.accessManagement.alarmaccessschedule.model.AlarmAccessSchedule
import com.brabefen.luna.ui.settings.accessManagement.alarmaccessschedule.model.AlarmAccessScheduleDate
import com.brabefen.luna.ui.settings.accessManagement.alarmaccessschedule.model.AlarmAccessScheduleItemIdentifier
import com.brabefen.luna.ui.settings.accessManagement.alarmaccessschedule.model.AlarmAccessScheduleListItemData
import com.brabefen.luna.ui.settings.accessManagement.alarmaccessschedule.model.AlarmAccessScheduleTime
import org.slf4j.Logger
import org.slf4j.LoggerFactory

@StabilityInferred(parameters = 0)
class TemporaryViewHolder(
    itemView: View
) : BaseListItemModelViewHolder<AlarmAccessScheduleItemIdentifier, AlarmAccessScheduleListItemData>(itemView) {

    private val binding: Gmv2ItemLockAccessScheduleTemporaryBinding = Gmv2ItemLockAccessScheduleTemporaryBinding.bind(itemView)

    companion object {
        // The item view must be inflated from this layout, because bind looks up the views it
        // declares.
        @LayoutRes
        const val LAYOUT = R.layout.gmv2_item_lock_access_schedule_temporary

        private val logger: Logger = LoggerFactory.getLogger(TemporaryViewHolder::class.java.simpleName)
    }

    init {
        // Tagging under R.id.date_type lets one shared listener report which of the four fields
        // was tapped, as a date or a time enum value.
        binding.startDate.setTag(R.id.date_type, AlarmAccessScheduleDate.START_DATE)
        binding.endDate.setTag(R.id.date_type, AlarmAccessScheduleDate.END_DATE)
        binding.startTime.setTag(R.id.date_type, AlarmAccessScheduleTime.START_TIME)
        binding.endTime.setTag(R.id.date_type, AlarmAccessScheduleTime.END_TIME)

        // One function reference serves all four views, so the tapped field is identified only by
        // its tag.
        val dateClick = ::handleDateClick
        binding.startDate.setOnClickListener(dateClick)
        binding.endDate.setOnClickListener(dateClick)
        binding.startTime.setOnClickListener(dateClick)
        binding.endTime.setOnClickListener(dateClick)
        // A tap elsewhere on the row submits the click action without passing a field tag.
        binding.root.setOnClickListener {
            submitClickAction()
        }
        // Time fields start out hidden
        binding.startTime.visibility = View.GONE
        binding.endTime.visibility = View.GONE
        binding.startTimeTimezone.visibility = View.GONE
        binding.endTimeTimezone.visibility = View.GONE
    }

    private fun handleDateClick(view: View) {
        // The tag set in init is forwarded unchanged as data1.
        submitClickAction(data1 = view.getTag(R.id.date_type))
    }


    override fun onBind(listItemModel: ListItemModel<AlarmAccessScheduleItemIdentifier, out AlarmAccessScheduleListItemData>) {
        // The cast throws if the item is not a temporary schedule, so this holder must only be
        // bound to temporary schedule items.
        val data = listItemModel.data
        val temporaryAccessSchedule = data.accessSchedule as AlarmAccessSchedule.Temporary
        // isSelectable only controls clickability below, while isSelected controls what is
        // visible.
        val isSelectable = (data.attributes.isSelectable)
        val isSelected = (data.attributes.isSelected)
        val timeZone = data.accessSchedule.resolvedTimeZone
        // Each pair holds the formatted time as first and an optional time zone label as second,
        // which is null when no label is returned.
        val startTimePair = DateTimeUtil.getShortTimeAutoAppendTimeZone(temporaryAccessSchedule.rule.startTime, timeZone)
        val endTimePair = DateTimeUtil.getShortTimeAutoAppendTimeZone(temporaryAccessSchedule.rule.endTime, timeZone)

        with(binding) {
            // Unselected rows collapse both the schedule details and the selection indicator.
            accessScheduleContainer.visibility = if (isSelected) View.VISIBLE else View.GONE
            selection.visibility = if (isSelected) View.VISIBLE else View.GONE

            // The row and every field get the same clickability, so a non-selectable row ignores
            // taps on any of them.
            root.isClickable = isSelectable
            startDate.isClickable = isSelectable
            endDate.isClickable = isSelectable
            startTime.isClickable = isSelectable
            endTime.isClickable = isSelectable

            startDate.text = DateTimeUtil.getShortDateNoTimeZone(temporaryAccessSchedule.rule.startTime, timeZone)
            endDate.text = DateTimeUtil.getShortDateNoTimeZone(temporaryAccessSchedule.rule.endTime, timeZone)
            startTime.text = startTimePair.first
            endTime.text = endTimePair.first
            // The time views hidden in init are always shown once the holder is bound.
            startTime.visibility = View.VISIBLE
            endTime.visibility = View.VISIBLE
            // The let block sets the label text and yields VISIBLE. A null label falls through to
            // GONE, which hides the view but leaves any earlier text in it.
            startTimeTimezone.visibility = startTimePair.second?.let {
                startTimeTimezone.text = it
                View.VISIBLE
            } ?: View.GONE

            endTimeTimezone.visibility = endTimePair.second?.let {
                endTimeTimezone.text = it
                View.VISIBLE
            } ?: View.GONE
            // Setting the selected state on the root lets state-based backgrounds on the row show
            // the selection.
            root.isSelected = isSelected
        }
    }
}
