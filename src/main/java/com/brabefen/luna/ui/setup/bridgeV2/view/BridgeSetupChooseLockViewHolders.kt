package com.brabefen.luna.ui.setup.bridgeV2.view

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.brabefen.luna.R
import com.brabefen.luna.ui.setup.bridgeV2.model.AvailableLocksItem

/** A row of the bridge setup's lock list. */
abstract class BridgeSetupChooseLockViewHolder(view: View) : RecyclerView.ViewHolder(view)

/** A house heading of the lock list. */
class HouseViewHolder(view: View) : BridgeSetupChooseLockViewHolder(view) {
    fun bind(houseName: String) {
        itemView.findViewById<TextView>(R.id.bridgeSetupChooseLockHouseName).text = houseName
    }
}

/** A lock the bridge can serve; tapping it selects it. */
class AvailableLocksViewHolder(view: View, private val callbacks: Callbacks) : BridgeSetupChooseLockViewHolder(view) {

    interface Callbacks {
        fun onItemSelected(item: AvailableLocksItem, position: Int)
    }

    fun bind(item: AvailableLocksItem) {
        itemView.findViewById<TextView>(R.id.bridgeSetupChooseLockName).text = item.lockName
        itemView.findViewById<View>(R.id.bridgeSetupChooseLockSelected).visibility = if (item.selected) View.VISIBLE else View.INVISIBLE
        itemView.setOnClickListener { callbacks.onItemSelected(item, bindingAdapterPosition) }
    }
}
