/*
 * Shows the fixed schedule option. Its title and image are set once at construction, and taps on
 * the whole row are reported through the base class click action. onBind reads only the item's
 * selection attributes, so it needs no cast and works with any LockAccessScheduleListItemData
 * subtype.
 */
package com.brabefen.luna.ui.settings.accessManagement.lockaccessschedule.view

import android.view.View

import com.brabefen.luna.R
import com.brabefen.luna.databinding.Gmv2ItemTitleValueLinkBinding
import com.brabefen.luna.orchestra.util.recycler.model.ListItemModel
import com.brabefen.luna.orchestra.util.recycler.viewholder.BaseListItemModelViewHolder
import com.brabefen.luna.ui.settings.accessManagement.lockaccessschedule.model.LockAccessScheduleItemIdentifier
import com.brabefen.luna.ui.settings.accessManagement.lockaccessschedule.model.LockAccessScheduleListItemData

import org.slf4j.Logger
import org.slf4j.LoggerFactory

class AlwaysViewHolder(itemView: View) : BaseListItemModelViewHolder<LockAccessScheduleItemIdentifier, LockAccessScheduleListItemData>(itemView) {

    val binding = Gmv2ItemTitleValueLinkBinding.bind(itemView)

    init {
        binding.run {
            valueText.visibility = View.GONE
            title.setText(2132082794)
            valueImage.setImageResource(2131231202)
            root.setOnClickListener { handleClick(it) }
        }
    }

    override fun onBind(listItemModel: ListItemModel<LockAccessScheduleItemIdentifier, out LockAccessScheduleListItemData>) {
        val isSelected = listItemModel.data.attributes.isSelected
        val isSelectable = listItemModel.data.attributes.isSelectable
        binding.run {
            // GONE lets the row drop the image's space when the row is unselected. Both title and
            // root carry the selected state. A non-selectable row is not clickable and has a
            // disabled title, even when it is selected.
            valueImage.visibility = if (isSelected) View.VISIBLE else View.GONE
            title.isSelected = isSelected
            title.isEnabled = isSelectable
            root.isSelected = isSelected
            root.isClickable = isSelectable
        }
    }

    private fun handleClick(view: View) {
        submitClickAction()
    }

    companion object {
        const val LAYOUT: Int = R.layout.gmv2_item_title_value_link
        val logger: Logger = LoggerFactory.getLogger(AlwaysViewHolder::class.java.simpleName)
    }
}
