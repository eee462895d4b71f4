/*
 * Binds one access-level row in a list. The row shows a localized title for the level and a check
 * image that marks the selected entry, and taps are forwarded to the base holder's click action.
 * The constructor sets the fixed parts of the layout once: value text hidden, check drawable set
 * and click listener attached. onBind then refreshes the title, check visibility, selection,
 * clickability and enabled state for each item, so a recycled row keeps none of these from its
 * previous item.
 */
package com.brabefen.luna.ui.settings.accessManagement.alarmAccessLevel.view

import android.view.View

import androidx.annotation.LayoutRes

import com.brabefen.luna.R
import com.brabefen.luna.databinding.Gmv2ItemTitleValueLinkBinding
import com.brabefen.luna.orchestra.util.recycler.model.ListItemModel
import com.brabefen.luna.orchestra.util.recycler.viewholder.BaseListItemModelViewHolder
import com.brabefen.luna.ui.settings.accessManagement.alarmAccessLevel.model.AlarmAccessLevel
import com.brabefen.luna.ui.settings.accessManagement.alarmAccessLevel.model.AlarmAccessLevelItemIdentifier
import com.brabefen.luna.ui.settings.accessManagement.alarmAccessLevel.model.AlarmAccessLevelListItemData

class AlarmAccessLevelViewHolder(
    itemView: View
) : BaseListItemModelViewHolder<AlarmAccessLevelItemIdentifier, AlarmAccessLevelListItemData>(itemView) {
    companion object {
        @LayoutRes
        const val LAYOUT = R.layout.gmv2_item_title_value_link
    }

    private val binding = Gmv2ItemTitleValueLinkBinding.bind(itemView)
    private val context = itemView.context
    private val resources = context.resources

    init {
        binding.apply {
            // The value text column is never used, so it is hidden for every row and only the
            // image column shows.
            valueText.visibility = View.GONE
            valueImage.setImageDrawable(resources.getDrawable(R.drawable.gmv2_ic_check_24, context.theme))
            // The listener is attached only once, and onBind later sets root.isClickable for each
            // item to decide whether taps reach it.
            root.setOnClickListener { submitClickAction() }
        }
    }

    override fun onBind(listItemModel: ListItemModel<AlarmAccessLevelItemIdentifier, out AlarmAccessLevelListItemData>) {
        // The cast assumes every item given to this holder carries AccessLevelItemData; any other
        // subtype throws ClassCastException.
        val data = listItemModel.data as AlarmAccessLevelListItemData.AccessLevelItemData

        // The when is used as an expression over the enum, so it must cover every level, and a new
        // AlarmAccessLevel constant will not compile until it gets a string here.
        val alarmAccessLevel = when (data.level) {
            AlarmAccessLevel.NONE -> R.string.gmv2_no_access
            AlarmAccessLevel.GUEST -> R.string.gmv2_setting_access_level_guest
            AlarmAccessLevel.OWNER -> R.string.gmv2_setting_access_level_owner
        }

        binding.apply {
            title.text = resources.getString(alarmAccessLevel)
            // INVISIBLE rather than GONE keeps the check's space, so titles line up whether or not
            // a row is selected.
            valueImage.visibility = if (data.attributes.isSelected) View.VISIBLE else View.INVISIBLE
            root.isSelected = data.attributes.isSelected
            root.isClickable = data.attributes.isSelectable
            // The title is greyed out only when the row is neither selectable nor selected, so a
            // selected row that cannot be tapped still reads as enabled.
            title.isEnabled = data.attributes.isSelectable || data.attributes.isSelected
        }
    }
}
