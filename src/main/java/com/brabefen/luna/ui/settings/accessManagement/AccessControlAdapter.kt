/*
 * Shows a mixed list of access-control rows (device titles, user details and settings entries) in
 * a RecyclerView. Each row's item class is mapped to a view type in getItemViewType;
 * onCreateViewHolder inflates that same value as a layout and picks the matching holder, and
 * onBindViewHolder casts both holder and item by it. The three constants must stay identical
 * across all three methods, or the casts fail at bind time. Only settings rows receive the
 * listener, and updateSettingList swaps in a whole new list at once.
 */
package com.brabefen.luna.ui.settings.accessManagement

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.brabefen.luna.ui.settings.accessManagement.model.AccessControlBaseItem
import com.brabefen.luna.ui.settings.accessManagement.model.AccessControlSettingsItem
import com.brabefen.luna.ui.settings.accessManagement.model.DeviceTitleItem
import com.brabefen.luna.ui.settings.accessManagement.model.UserDetailItem
import com.brabefen.luna.ui.settings.accessManagement.viewholder.AccessControlItemViewHolder
import com.brabefen.luna.ui.settings.accessManagement.viewholder.AccessControlViewHolder
import com.brabefen.luna.ui.settings.accessManagement.viewholder.TitleViewHolder
import com.brabefen.luna.ui.settings.accessManagement.viewholder.UserInfoViewHolder

/**
 * The listener is used only by settings rows; title and user rows get none.
 */
class AccessControlAdapter(private val listener: AccessControlListener) :
        RecyclerView.Adapter<AccessControlViewHolder>() {

    /**
     * Starts empty, so the list shows no rows until updateSettingList is first called.
     */
    private var items: List<AccessControlBaseItem> = emptyList()

    override fun getItemCount() = items.size

    // The layout resource id of each row doubles as its view type.
    override fun getItemViewType(position: Int): Int {
        // Any other subtype of AccessControlBaseItem throws here, so callers may pass only these
        // three kinds.
        return when (val item = items[position]) {
            is DeviceTitleItem -> 2131624285
            is UserDetailItem -> 2131624287
            is AccessControlSettingsItem -> 2131624286
            else -> throw IllegalStateException("NOT a good state")
        }
    }

    /**
     * Replaces the list as given and redraws every row, with no diffing or animations.
     */
    fun updateSettingList(list: List<AccessControlBaseItem>) {
        items = list
        notifyDataSetChanged()
    }
    override fun onBindViewHolder(holder: AccessControlViewHolder, position: Int) {
        // The type is derived again from the item at this position, which keeps the casts below in
        // line with the holder that onCreateViewHolder built for it.
        when (getItemViewType(position)) {
            2131624285 -> {
                val viewHolder = holder as TitleViewHolder
                viewHolder.bind(items[position] as DeviceTitleItem)
            }
            2131624287 -> {
                val viewHolder = holder as UserInfoViewHolder
                viewHolder.bind(items[position] as UserDetailItem)
            }
            2131624286 -> {
                val holderTwo = holder as AccessControlItemViewHolder
                holderTwo.bind(items[position] as AccessControlSettingsItem)
            }
            else -> throw IllegalArgumentException("Viewholder not supported.")
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AccessControlViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // The view type is passed straight in as the layout to inflate. attachToRoot is false
        // because RecyclerView attaches the row itself.
        val layout = inflater.inflate(viewType, parent, false)

        return when (viewType) {
            2131624287 -> UserInfoViewHolder.newInstance(layout)
            2131624285 -> TitleViewHolder.newInstance(layout)
            2131624286 -> AccessControlItemViewHolder.newInstance(layout, listener)
            else -> throw IllegalArgumentException("Does not have layout and viewholder")
        }
    }
}
