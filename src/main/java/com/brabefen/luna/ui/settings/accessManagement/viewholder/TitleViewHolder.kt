/*
 * Shows a device's name as a heading row in the access list; the title layout is bound once per
 * holder, and each bind only replaces the text from a DeviceTitleItem.
 */
package com.brabefen.luna.ui.settings.accessManagement.viewholder

import android.view.View
import com.brabefen.luna.databinding.ItemAccessControlTitleBinding
import com.brabefen.luna.ui.settings.accessManagement.model.DeviceTitleItem

/** The device's name above its access rows. */
class TitleViewHolder(itemView: View) : AccessControlViewHolder(itemView) {

    private val binding = ItemAccessControlTitleBinding.bind(itemView)

    fun bind(item: DeviceTitleItem) {
        binding.deviceTitle.text = item.deviceName
    }

    companion object {
        @JvmStatic
        fun newInstance(view: View) = TitleViewHolder(view)
    }
}
