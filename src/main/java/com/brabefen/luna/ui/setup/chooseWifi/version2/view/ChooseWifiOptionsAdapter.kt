/*
 * Shows a list of wifi setup options as text rows and sends each tap to the view model. The same
 * ChooseWifiOptionsModel goes along with every click. Each row shows its option's name, or a new
 * bridge setup label when the name is empty.
 */
package com.brabefen.luna.ui.setup.chooseWifi.version2.view

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.brabefen.luna.R
import com.brabefen.luna.databinding.CellWifiOptionsV2Binding
import com.brabefen.luna.model.chooseWifiOptionsModel.ChooseWifiOptionsModel
import com.brabefen.luna.ui.setup.chooseWifi.version2.model.ChooseWifiOptionsDataModel
import com.brabefen.luna.ui.setup.chooseWifi.version2.viewModel.ChooseWifiOptionsV2ViewModel

/**
 * Rows follow the order of data, one row per element.
 */
class ChooseWifiOptionsAdapter(
    val context: Context,
    val data: List<ChooseWifiOptionsDataModel>,
    val viewModel: ChooseWifiOptionsV2ViewModel,
    val chooseWifiOptionsModel: ChooseWifiOptionsModel
) :
    RecyclerView.Adapter<ChooseWifiOptionsAdapter.ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context)
            .inflate(R.layout.cell_wifi_options_v2, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = data[position]

        // A null or empty name marks the new bridge option, so the row shows the fixed
        // new_bridge_setup string in its place.
        if (item.name.isNullOrEmpty()) {
            holder.nameTextView.text = context.getString(R.string.new_bridge_setup)
        } else {
            holder.nameTextView.text = item.name
        }
        // The listener is set again on every bind, so a recycled holder reports the item it shows
        // now.
        holder.itemView.setOnClickListener { onItemClicked(item, it) }
    }

    private fun onItemClicked(item: ChooseWifiOptionsDataModel, view: View?) {
        viewModel.handleItemClick(item, chooseWifiOptionsModel)
    }

    override fun getItemCount(): Int {
        return data.size
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Binding runs once per holder, when it is created, and later binds reuse the stored text
         * view.
         */
        var nameTextView: TextView = CellWifiOptionsV2Binding.bind(itemView).cellWifiOptionsTextView
    }
}
