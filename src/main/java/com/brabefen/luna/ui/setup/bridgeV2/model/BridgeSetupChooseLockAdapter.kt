/*
 * Lists house title rows and selectable lock rows for bridge setup, and reports the chosen lock to
 * a listener. Layout resource IDs serve as view types, so getItemViewType, onCreateViewHolder and
 * onBindViewHolder must agree on the same two layouts. Lock rows call back into onItemSelected,
 * which clears earlier flags, marks the clicked item, refreshes both rows and forwards the item.
 * updateSettingList swaps in a whole new list and redraws every row.
 */
package com.brabefen.luna.ui.setup.bridgeV2.model

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.brabefen.luna.R
import com.brabefen.luna.ui.setup.bridgeV2.view.AvailableLocksViewHolder
import com.brabefen.luna.ui.setup.bridgeV2.view.BridgeSetupChooseLockViewHolder
import com.brabefen.luna.ui.setup.bridgeV2.view.HouseViewHolder

import org.slf4j.Logger
import org.slf4j.LoggerFactory

class BridgeSetupChooseLockAdapter(
    private val listener: BridgeSetupChooseLockListener
) : RecyclerView.Adapter<BridgeSetupChooseLockViewHolder>(),
    AvailableLocksViewHolder.Callbacks {

    private var items: List<BridgeSetupChooseLockBaseItem> = emptyList()
    /**
     * Position of the last clicked lock row, or -1 before any click. updateSettingList leaves it
     * as it is.
     */
    private var selectedPosition = -1

    override fun getItemCount() = items.count()

    /**
     * Any item type other than the two handled here throws.
     */
    override fun getItemViewType(position: Int): Int {
        return when (items[position]) {
            is HouseTitleItem -> {
                R.layout.item_bridge_setup_choose_lock_title
            }
            is AvailableLocksItem -> {
                R.layout.item_bridge_setup_choose_lock
            }
            else -> {
                throw IllegalStateException("NOT a good state")
            }
        }
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): BridgeSetupChooseLockViewHolder {
        // attachToRoot is false because RecyclerView attaches the view itself.
        val view =
            LayoutInflater.from(parent.context).inflate(
                viewType,
                parent,
                false
            )
        return when (viewType) {
            R.layout.item_bridge_setup_choose_lock -> AvailableLocksViewHolder(
                view,
                this
            )
            R.layout.item_bridge_setup_choose_lock_title -> HouseViewHolder(view)
            else -> throw IllegalArgumentException("Does not have layout and viewholder")
        }
    }

    override fun onBindViewHolder(holder: BridgeSetupChooseLockViewHolder, position: Int) {
        // The casts hold because each view type maps to exactly one holder class in
        // onCreateViewHolder.
        when (getItemViewType(position)) {
            R.layout.item_bridge_setup_choose_lock -> {
                (holder as AvailableLocksViewHolder).bind(items[position] as AvailableLocksItem)
            }
            R.layout.item_bridge_setup_choose_lock_title -> {
                (holder as HouseViewHolder).bind((items[position] as HouseTitleItem).houseName)
            }
            else -> throw IllegalArgumentException("Viewholder not supported.")
        }
    }

    override fun onItemSelected(item: AvailableLocksItem, position: Int) {
        items.forEach {
            if (it is HouseTitleItem) {
                LOG.debug("house title selected, do nothing")
            }
            if (it is AvailableLocksItem) {
                // Flags are cleared only after a click has been recorded, so on the first click
                // any selected flags already in the list stay as given.
                if (selectedPosition >= 0) {
                    it.selected = false
                }
            }
        }
        if (selectedPosition >= 0) {
            // Redraws the previously clicked row so that its cleared flag shows.
            notifyItemChanged(selectedPosition)
        }
        // The clicked item is marked after the clear, so it stays selected even though the
        // loop also visits it.
        item.selected = true
        notifyItemChanged(position)
        selectedPosition = position
        listener.onItemClicked(item)
    }

    fun updateSettingList(list: List<BridgeSetupChooseLockBaseItem>) {
        items = list
        notifyDataSetChanged()
    }

    companion object {
        val LOG: Logger = LoggerFactory.getLogger(BridgeSetupChooseLockAdapter::class.simpleName)
    }
}
