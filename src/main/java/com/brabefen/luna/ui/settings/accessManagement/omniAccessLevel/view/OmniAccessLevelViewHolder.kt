/*
 * Draws one row of the access-level list: a title, a hidden value text and a navigation-arrow
 * image. The init block sets the parts that never change: it hides the value text, loads the arrow
 * and sends row taps to submitClickAction. The onBind method sets the parts that depend on the
 * item: the title from the level, the arrow and the selected state from isSelected, and the click
 * and enabled state from isSelectable.
 */
package com.brabefen.luna.ui.settings.accessManagement.omniAccessLevel.view

import android.content.Context
import android.content.res.Resources
import android.view.View
import androidx.annotation.LayoutRes
import com.brabefen.luna.R
import com.brabefen.luna.databinding.Gmv2ItemTitleValueLinkBinding
import com.brabefen.luna.orchestra.util.recycler.model.ListItemModel
import com.brabefen.luna.orchestra.util.recycler.viewholder.BaseListItemModelViewHolder
import com.brabefen.luna.ui.settings.accessManagement.omniAccessLevel.model.OmniAccessLevel
import com.brabefen.luna.ui.settings.accessManagement.omniAccessLevel.model.OmniAccessLevelItemIdentifier
import com.brabefen.luna.ui.settings.accessManagement.omniAccessLevel.model.OmniAccessLevelListItemData

class OmniAccessLevelViewHolder(itemView: View) :
    BaseListItemModelViewHolder<OmniAccessLevelItemIdentifier, OmniAccessLevelListItemData>(
        itemView
    ) {

    val binding: Gmv2ItemTitleValueLinkBinding = Gmv2ItemTitleValueLinkBinding.bind(itemView)
    val context: Context = itemView.context
    val resources: Resources = context.resources

    init {
        binding.valueText.visibility = View.GONE
        binding.valueImage.setImageDrawable(
            resources.getDrawable(
                R.drawable.ic_orchestra_nav_item_value_nav_arrow,
                context.theme
            )
        )

        // The listener is set once; onBind's isClickable setting then decides whether a row
        // responds to taps.
        binding.root.setOnClickListener { submitClickAction() }
    }

    override fun onBind(listItemModel: ListItemModel<OmniAccessLevelItemIdentifier, out OmniAccessLevelListItemData>) {
        // Only AccessLevelItemData is expected here; any other data subtype throws
        // ClassCastException.
        val data = listItemModel.data as OmniAccessLevelListItemData.AccessLevelItemData

        binding.title.text = when (data.level) {
            OmniAccessLevel.OWNER -> resources.getString(R.string.gmv2_system_role_owner_label)
            // NONE has no label of its own and shows the guest label.
            OmniAccessLevel.GUEST, OmniAccessLevel.NONE
            -> resources.getString(R.string.gmv2_system_role_guest_label)
        }

        when (data.attributes.isSelected) {
            true -> {
                binding.valueImage.visibility = View.VISIBLE
            }

            false -> {
                // INVISIBLE rather than GONE keeps the image's space, so the row layout does not
                // shift when the selection changes.
                binding.valueImage.visibility = View.INVISIBLE
            }
        }

        binding.root.isSelected = data.attributes.isSelected
        binding.root.isClickable = data.attributes.isSelectable

        // A selected row stays enabled even when it is not selectable. For example, selected=true
        // and selectable=false gives an enabled title, and both false gives a disabled one.
        binding.title.isEnabled =
            if (data.attributes.isSelectable || data.attributes.isSelected) true else false
    }

    companion object {
        @LayoutRes
        const val LAYOUT = R.layout.gmv2_item_title_value_link
    }
}
