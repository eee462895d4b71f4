/*
 * A RecyclerView adapter that shows one row per existing bridge, using the bridge id as the serial
 * text, and forwards a row tap to the listener. Rows are inflated from the bridge option cell
 * layout. Each holder looks up its views once through view binding.
 */
package com.brabefen.luna.ui.setup.chooseWifi.version2.view

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.brabefen.luna.R
import com.brabefen.luna.databinding.CellChooseBridgeOptionBinding
import com.brabefen.luna.model.chooseWifiOptionsModel.ChooseWifiOptionsExistingModel
import com.brabefen.luna.ui.setup.chooseWifi.version2.model.ChooseExistingBridgeListenerV2

class ChooseWifiExistingBridgeAdapter(
    val context: Context,
    val chooseBridgeList: List<ChooseWifiOptionsExistingModel>,
    val chooseExistBridgeListener: ChooseExistingBridgeListenerV2

) : RecyclerView.Adapter<ChooseWifiExistingBridgeAdapter.ViewHolder>() {

    /**
     * Holds the row's views, so binding a position only sets the text and a click listener.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var checkImageView: ImageView
        var serialTextView: TextView

        init {
            val binding = CellChooseBridgeOptionBinding.bind(itemView)
            checkImageView = binding.selected
            serialTextView = binding.bridgeSerial
        }
    }

    /**
     * Inflating the bridge serial cell
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // attachToRoot is false because the RecyclerView adds the row itself.
        val inflatingView = LayoutInflater.from(context).inflate(
            R.layout.cell_choose_bridge_option,
            parent, false
        )
        return ViewHolder(inflatingView)
    }

    override fun getItemCount(): Int {
        return chooseBridgeList.size
    }

    /**
     * Binding bridge serial for all bridges
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val serial = chooseBridgeList[position].existingBridgeId
        holder.serialTextView.text = serial
        // select a bridge
        holder.itemView.setOnClickListener {
            // A row whose bridge id is null shows empty text and ignores taps.
            if (serial != null) {
                chooseExistBridgeListener.onItemClicked(serial)
            }
        }
    }
}
