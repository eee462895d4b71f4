/*
 * Lists bridges in rows, each bound with the whole list, its position and the current selection
 * index. A tap comes back from the view holder, updates the selection, informs the listener and
 * rebinds every row so highlighting follows the new choice.
 */
package com.brabefen.luna.ui.setup.chooseWifi.model

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.brabefen.luna.R
import com.brabefen.luna.model.Bridge
import com.brabefen.luna.ui.setup.chooseWifi.view.AvailableBridgesViewHolder

class ChooseBridgeAdapter(
    val chooseExistBridgeListener: ChooseExistBridgeListener
) : RecyclerView.Adapter<AvailableBridgesViewHolder>(), AvailableBridgesViewHolder.Callbacks {
    /**
     * -1 means nothing is selected yet; holders compare it with their own position.
     */
    private var selectedPosition = -1
    var bridges: List<Bridge> = emptyList()

    override fun getItemCount(): Int {
        return bridges.size
    }

    /**
     * Replaces the whole list but keeps selectedPosition, so after a change an old index can mark
     * a different bridge or one past the end.
     */
    fun updateSettingList(bridges: List<Bridge>) {
        this.bridges = bridges
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: AvailableBridgesViewHolder, position: Int) {
        holder.bind(bridges, position, selectedPosition)
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): AvailableBridgesViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_hub_id, parent, false)
        return AvailableBridgesViewHolder(view, this)
    }


    /**
     * The listener is told before the rebind. Redrawing every row clears the previously
     * highlighted row as well as marking the new one.
     */
    override fun onItemSelected(bridge: Bridge, position: Int) {
        selectedPosition = position
        chooseExistBridgeListener.onItemClicked(bridge)
        notifyDataSetChanged()
    }
}
