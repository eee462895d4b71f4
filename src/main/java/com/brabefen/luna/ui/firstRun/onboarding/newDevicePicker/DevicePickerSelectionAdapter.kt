/*
 * Lists the current level's options as text cells and forwards a tap to the
 * DevicePickerSelectionListener given at construction. The fragment fills deviceList directly and
 * notifies the adapter itself, and the item count and bindings read from that list.
 */
package com.brabefen.luna.ui.firstRun.onboarding.newDevicePicker

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.brabefen.luna.R
import com.brabefen.luna.databinding.CellTextDevicePickerBinding
import com.brabefen.luna.model.devicePicker.DevicePickerOptionsModel

class DevicePickerSelectionAdapter(
    val context: Context,
    devicePickerSelectionListener: DevicePickerSelectionListener
) : RecyclerView.Adapter<DevicePickerSelectionAdapter.DevicePickerViewHolder>() {

    var listener = devicePickerSelectionListener
    /**
     * Owned here but filled from outside; any change must be followed by a notify call.
     */
    var deviceList: ArrayList<DevicePickerOptionsModel> = ArrayList()

    override fun getItemCount(): Int {
        return deviceList.size
    }

    override fun onBindViewHolder(holder: DevicePickerViewHolder, position: Int) {
        holder.devicePickerTextView.text = deviceList[position].text
        // The click captures the position at bind time, so it stays correct only because the list
        // changes go through notifyDataSetChanged, which rebinds every cell.
        holder.itemView.setOnClickListener { onItemClicked(position) }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DevicePickerViewHolder {
        // attachToRoot is false because the RecyclerView adds the view itself.
        val view = LayoutInflater.from(context).inflate(R.layout.cell_text_device_picker, parent, false)
        return DevicePickerViewHolder(view)
    }

    private fun onItemClicked(position: Int) {
        listener.onDeviceSelected(deviceList[position])
    }

    class DevicePickerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Bound once per holder, so the text view lookup is not repeated on every bind.
         */
        var devicePickerTextView: TextView = CellTextDevicePickerBinding.bind(itemView).devicePickerCellText
    }
}
