/*
 * Binds a temporary lock access schedule list item to its layout, showing start and end dates and
 * times in the schedule's resolved time zone. The init block tags each date and time field and
 * routes field and row clicks through submitClickAction, so a field click carries that field's tag
 * as data. onBind reads the item's selected and selectable attributes to show the details and
 * enable clicks, then formats the rule's bounds with DateTimeUtil.
 */
package com.brabefen.luna.ui.settings.accessManagement.lockaccessschedule.view

import android.view.View
import androidx.core.view.isVisible

import com.brabefen.luna.R
import com.brabefen.luna.databinding.Gmv2ItemLockAccessScheduleTemporaryBinding
import com.brabefen.luna.orchestra.util.DateTimeUtil
import com.brabefen.luna.orchestra.util.recycler.model.ListItemModel
import com.brabefen.luna.orchestra.util.recycler.viewholder.BaseListItemModelViewHolder
import com.brabefen.luna.ui.settings.accessManagement.lockaccessschedule.model.LockAccessSchedule
import com.brabefen.luna.ui.settings.accessManagement.lockaccessschedule.model.LockAccessScheduleItemIdentifier
import com.brabefen.luna.ui.settings.accessManagement.lockaccessschedule.model.LockAccessScheduleListItemData
import com.brabefen.luna.ui.settings.accessManagement.lockaccessschedule.model.WhichDate
import com.brabefen.luna.ui.settings.accessManagement.lockaccessschedule.model.WhichTime

import org.slf4j.LoggerFactory

class TemporaryViewHolder(itemView: View) : BaseListItemModelViewHolder<LockAccessScheduleItemIdentifier, LockAccessScheduleListItemData>(itemView) {
    companion object {
        private val logger = LoggerFactory.getLogger(TemporaryViewHolder::class.java.simpleName)
        /**
         * The view passed to the constructor must be inflated from this layout, since the binding
         * is bound to itemView.
         */
        const val LAYOUT = R.layout.gmv2_item_lock_access_schedule_temporary
    }

    private val binding: Gmv2ItemLockAccessScheduleTemporaryBinding =
        Gmv2ItemLockAccessScheduleTemporaryBinding.bind(itemView)

    init {
        // Date and time fields share one tag key; the tag tells which field was clicked
        binding.startDate.setTag(R.id.tag_which_date, WhichDate.START_DATE)
        binding.endDate.setTag(R.id.tag_which_date, WhichDate.END_DATE)
        binding.startTime.setTag(R.id.tag_which_date, WhichTime.START_TIME)
        binding.endTime.setTag(R.id.tag_which_date, WhichTime.END_TIME)

        // The function reference is the receiver, so invoke(it) calls handleDateClick with the
        // clicked view.
        with(::handleDateClick) {
            binding.startDate.setOnClickListener { invoke(it) }
            binding.endDate.setOnClickListener { invoke(it) }
            binding.startTime.setOnClickListener { invoke(it) }
            binding.endTime.setOnClickListener { invoke(it) }
        }

        // Row clicks call submitClickAction with no data argument, unlike field clicks, which pass
        // their tag.
        with(TemporaryViewHolder) { binding.root.setOnClickListener { submitClickAction() } }

    }

    private fun handleDateClick(view: View) {
        // Passes the WhichDate or WhichTime value set in init; a view without this tag gives null.
        submitClickAction(data = view.getTag(R.id.tag_which_date))
    }

    override fun onBind(listItemModel: ListItemModel<LockAccessScheduleItemIdentifier, out LockAccessScheduleListItemData>) {
        // The cast throws ClassCastException if the item holds a non-temporary schedule.
        val temporarySchedule =
            listItemModel.data.accessSchedule as LockAccessSchedule.Temporary
        val isSelectable = listItemModel.data.attributes.isSelectable
        val isSelected = listItemModel.data.attributes.isSelected

        // Schedule details and the selection marker show only for a selected item; an unselected
        // item hides both.
        binding.accessScheduleContainer.isVisible = isSelected
        binding.selection.isVisible = isSelected

        // The row and all four fields follow isSelectable, and each bind sets them again, so no
        // state carries over from an item bound earlier.
        binding.root.isClickable = isSelectable
        binding.startDate.isClickable = isSelectable
        binding.endDate.isClickable = isSelectable
        binding.startTime.isClickable = isSelectable
        binding.endTime.isClickable = isSelectable

        // This zone is used for all four texts below, so dates and times share one zone.
        val timezone =
            (listItemModel.data.accessSchedule as LockAccessSchedule.Temporary).resolvedTZ

        binding.startDate.text =
            DateTimeUtil.getShortDateNoTimeZone(temporarySchedule.rule.startTime, timezone)
        binding.endDate.text = DateTimeUtil.getShortDateNoTimeZone(temporarySchedule.rule.endTime, timezone)
        // The result is a pair: first is the time text, second a zone label that may be null.
        val start = DateTimeUtil.getShortTimeAutoAppendTimeZone(temporarySchedule.rule.startTime, timezone)
        val end = DateTimeUtil.getShortTimeAutoAppendTimeZone(temporarySchedule.rule.endTime, timezone)

        binding.startTime.text = start.first
        binding.endTime.text = end.first

        // A label view shows only when its pair has a label, e.g. a start label with none for end
        // shows only the start one.
        binding.startTimeTimezone.isVisible = start.second != null
        binding.endTimeTimezone.isVisible = end.second != null

        // Text is set only when a label exists; otherwise the view was hidden just above.
        start.second?.let {
            binding.startTimeTimezone.text = it
        }
        end.second?.let {
            binding.endTimeTimezone.text = it
        }

        binding.root.isSelected = isSelected
    }
}
