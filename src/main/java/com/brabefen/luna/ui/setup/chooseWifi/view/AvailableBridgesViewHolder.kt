/*
 * Fills one row of the bridge list with a bridge's serial and a check icon, and reports taps on
 * the row through the Callbacks interface. It shows the icon only when the row's position equals
 * the selected position the caller passes into bind, and hides it otherwise.
 */
package com.brabefen.luna.ui.setup.chooseWifi.view

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.compose.runtime.internal.StabilityInferred
import androidx.recyclerview.widget.RecyclerView
import com.brabefen.luna.databinding.CellChooseBridgeOptionBinding
import com.brabefen.luna.model.Bridge

@StabilityInferred(parameters = 0)
class AvailableBridgesViewHolder(view: View, private val mCallback: Callbacks) : RecyclerView.ViewHolder(view) {
    private val rootView: View
    val bridgeSerial: TextView
    val selected: ImageView
    val binding: Unit

    init {
        val cellBinding = CellChooseBridgeOptionBinding.bind(view)
        rootView = cellBinding.root
        bridgeSerial = cellBinding.bridgeSerial
        selected = cellBinding.selected
        binding = Unit
    }

    interface Callbacks {
        fun onItemSelected(bridge: Bridge, position: Int)
    }

    /**
     * position indexes bridges directly, so it must be within the list. For example, with
     * mCurrentlySelectedPosition 2, only the row bound at position 2 shows the icon and every
     * other row sets it to GONE, which also frees its space.
     */
    fun bind(bridges: List<Bridge>, position: Int, mCurrentlySelectedPosition: Int) {
        bridgeSerial.text = bridges[position].serial
        val selectedIcon = selected
        if (position == mCurrentlySelectedPosition) {
            selectedIcon.visibility = View.VISIBLE
        } else {
            selectedIcon.visibility = View.GONE
        }
        // The bridge is captured when the row is bound, but adapterPosition is read when the row
        // is tapped. If the list shifted after binding, the two can refer to different rows.
        rootView.setOnClickListener { mCallback.onItemSelected(bridges[position], adapterPosition) }
    }
}
