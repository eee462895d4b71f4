/*
 * Renders the "always" option row of a window access schedule list. The title, the check icon and
 * the hidden value text are fixed once in init. onBind then only toggles the checkmark, the
 * selected state and the clickability from the item's attributes. A tap anywhere on the row goes
 * out through submitClickAction with no data, and the holder does not change its own selection.
 */
package com.brabefen.luna.ui.settings.accessManagement.windowaccessschedule.view

import android.view.View
import androidx.annotation.LayoutRes
import androidx.compose.runtime.internal.StabilityInferred
import com.brabefen.luna.R
import com.brabefen.luna.databinding.Gmv2ItemTitleValueLinkBinding
import com.brabefen.luna.orchestra.util.recycler.model.ListItemModel
import com.brabefen.luna.orchestra.util.recycler.viewholder.BaseListItemModelViewHolder
import com.brabefen.luna.ui.settings.accessManagement.windowaccessschedule.model.WindowAccessScheduleItemIdentifier
import com.brabefen.luna.ui.settings.accessManagement.windowaccessschedule.model.WindowAccessScheduleListItemData
import org.slf4j.Logger
import org.slf4j.LoggerFactory

@StabilityInferred(parameters = 0)
class AlwaysViewHolder(itemView: View) : BaseListItemModelViewHolder<WindowAccessScheduleItemIdentifier, WindowAccessScheduleListItemData>(itemView) {

    val binding: Gmv2ItemTitleValueLinkBinding = Gmv2ItemTitleValueLinkBinding.bind(itemView)

    init {
        // This content is the same for every item, so it is set once per holder rather than in
        // onBind.
        binding.valueText.visibility = View.GONE
        binding.title.setText(R.string.always)
        binding.valueImage.setImageResource(R.drawable.ic_checkmark_24dp)

        binding.root.setOnClickListener {
            submitClickAction()
        }
    }

    override fun onBind(listItemModel: ListItemModel<WindowAccessScheduleItemIdentifier, out WindowAccessScheduleListItemData>) {
        val isSelected = listItemModel.data.attributes.isSelected
        val isClickable = listItemModel.data.attributes.isSelectable
        // Every flag is reassigned on each bind, so a recycled holder never keeps the previous
        // item's checkmark, selection or clickability; an unselectable row also disables its
        // title.
        binding.valueImage.visibility = if (isSelected) View.VISIBLE else View.GONE
        binding.title.isSelected = isSelected
        binding.title.isEnabled = isClickable
        binding.root.isSelected = isSelected
        binding.root.isClickable = isClickable
    }

    companion object {
        @LayoutRes
        const val LAYOUT: Int = R.layout.gmv2_item_title_value_link
        private val logger: Logger = LoggerFactory.getLogger(AlwaysViewHolder::class.java.simpleName)
    }
}
