/*
 * Renders one selectable access-level row in a recycler list. The title comes from the item's
 * level, and a trailing image is shown only on the selected row. Construction hides the value
 * text, sets the image drawable and sends taps on the whole row to the base class click action
 * once. onBind then only changes text and state, so a recycled holder can be rebound to another
 * level without repeating that setup.
 */
package com.brabefen.luna.ui.settings.accessManagement.lockaccesslevel.view

import android.view.View

import com.brabefen.luna.R
import com.brabefen.luna.databinding.Gmv2ItemTitleValueLinkBinding
import com.brabefen.luna.orchestra.util.recycler.model.ListItemModel
import com.brabefen.luna.orchestra.util.recycler.viewholder.BaseListItemModelViewHolder
import com.brabefen.luna.ui.settings.accessManagement.lockaccesslevel.model.LockAccessLevel
import com.brabefen.luna.ui.settings.accessManagement.lockaccesslevel.model.LockAccessLevelItemIdentifier
import com.brabefen.luna.ui.settings.accessManagement.lockaccesslevel.model.LockAccessLevelListItemData

class LockAccessLevelViewHolder(itemView: View) :
        BaseListItemModelViewHolder<LockAccessLevelItemIdentifier, LockAccessLevelListItemData>(itemView) {

    val binding = Gmv2ItemTitleValueLinkBinding.bind(itemView)
    val context = itemView.context
    val resources = context.resources

    init {
        binding.run {
            valueText.visibility = View.GONE
            valueImage.setImageDrawable(resources.getDrawable(2131231202, context.theme))
            root.setOnClickListener { handleClick(it) }
        }
    }

    /**
     * Casts the data to AccessLevelItemData, so this holder must only be bound to that subtype;
     * any other subtype throws ClassCastException. The when over level has no else branch, so
     * every LockAccessLevel value needs its own string id here.
     */
    override fun onBind(listItemModel: ListItemModel<LockAccessLevelItemIdentifier, out LockAccessLevelListItemData>) {
        (listItemModel.data as LockAccessLevelListItemData.AccessLevelItemData).run {
            binding.title.text = resources.getString(when (level) {
                LockAccessLevel.NONE -> 2132082740
                LockAccessLevel.GUEST -> 2132082771
                LockAccessLevel.OWNER -> 2132082777
            })
            // INVISIBLE keeps the image's space, so the row layout stays the same whether or not
            // the row is selected. A selected row keeps an enabled title even when it is not
            // selectable: isSelectable=false with isSelected=true gives a row that is not
            // clickable but a title that is enabled.
            binding.valueImage.visibility = if (attributes.isSelected) View.VISIBLE else View.INVISIBLE
            binding.root.isSelected = attributes.isSelected
            binding.root.isClickable = attributes.isSelectable
            binding.title.isEnabled = attributes.isSelectable || attributes.isSelected
        }
    }

    private fun handleClick(view: View) {
        submitClickAction()
    }

    companion object {
        const val LAYOUT: Int = R.layout.gmv2_item_title_value_link
    }
}
