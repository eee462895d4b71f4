/*
 * Shows the "Always" choice in an alarm access schedule list. The init block applies a fixed
 * layout once: a hidden value text, the title, a check icon and a row click that is forwarded
 * through submitClickAction. onBind then changes only per-item state from the model's attributes:
 * whether the check icon shows, and the row's selected, enabled and clickable states.
 */
package com.brabefen.luna.ui.settings.accessManagement.alarmaccessschedule.view

import android.view.View
import androidx.annotation.LayoutRes
import androidx.core.view.isVisible
import com.brabefen.luna.R
import com.brabefen.luna.databinding.Gmv2ItemTitleValueLinkBinding
import com.brabefen.luna.orchestra.util.recycler.model.ListItemModel
import com.brabefen.luna.orchestra.util.recycler.viewholder.BaseListItemModelViewHolder
import com.brabefen.luna.ui.settings.accessManagement.alarmaccessschedule.model.AlarmAccessScheduleItemIdentifier
import com.brabefen.luna.ui.settings.accessManagement.alarmaccessschedule.model.AlarmAccessScheduleListItemData
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Handles the top level View for determining if the access schedule is set to Always.
 */
class AlwaysViewHolder(itemView: View): BaseListItemModelViewHolder<AlarmAccessScheduleItemIdentifier, AlarmAccessScheduleListItemData>(itemView) {
    companion object {
        @LayoutRes
        internal const val LAYOUT = R.layout.gmv2_item_title_value_link
        private val logger: Logger = LoggerFactory.getLogger(AlwaysViewHolder::class.java.simpleName)
    }

    /**
     * Bound once for each holder, so the init setup carries over when the holder is reused for
     * other items.
     */
    private val binding: Gmv2ItemTitleValueLinkBinding = Gmv2ItemTitleValueLinkBinding.bind(itemView)

    init {
        binding.apply {
            // This row has no value text, so the view reserves no space for it.
            valueText.visibility = View.GONE
            title.setText(R.string.generic_always)
            valueImage.setImageResource(R.drawable.ic_selected)

            root.setOnClickListener {
                submitClickAction()
            }
        }
    }

    /**
     * The check icon shows only when selected, and a non-selectable row is disabled and not
     * clickable.
     */
    override fun onBind(listItemModel: ListItemModel<AlarmAccessScheduleItemIdentifier, out AlarmAccessScheduleListItemData>) {
        val isSelected = listItemModel.data.attributes.isSelected
        val isSelectable = listItemModel.data.attributes.isSelectable

        binding.apply {
            this.valueImage.isVisible = isSelected

            // Setting the selected state on both the title and the root lets state-based drawables
            // and colors follow the selection.
            title.isSelected = isSelected
            title.isEnabled = isSelectable
            root.isSelected = isSelected
            // When the row cannot be selected it stops taking clicks, so the listener set in init
            // never submits for it.
            root.isClickable = isSelectable
        }
    }
}
