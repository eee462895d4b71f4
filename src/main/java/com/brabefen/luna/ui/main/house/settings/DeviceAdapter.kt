/*
 * Lists a device list, fixed at construction, in a RecyclerView with one inflated cell per device,
 * each bound through DeviceVH. The adapter loads nothing itself; it passes its lifecycle owner,
 * host callbacks and repositories on to every holder it creates.
 */
package com.brabefen.luna.ui.main.house.settings

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import com.brabefen.luna.R
import com.brabefen.luna.model.AAEDevice
import com.brabefen.luna.repository.DeviceResourceRepository
import com.brabefen.luna.repository.KeypadCapabilitiesRepository
import com.brabefen.luna.ui.main.house.SettingsTabInterface
import com.brabefen.luna.windowactuators.repository.WindowActuatorHubRepository
import com.brabefen.luna.windowactuators.repository.WindowActuatorSystemRepository

/** The devices of one door of the settings tab, a [DeviceVH] each. */
class DeviceAdapter(
    private val lifecycleOwner: LifecycleOwner,
    private val devices: List<AAEDevice>,
    private val settingsTabInterface: SettingsTabInterface,
    private val deviceResourceRepository: DeviceResourceRepository,
    private val keypadCapabilitiesRepository: KeypadCapabilitiesRepository,
    private val hubRepository: WindowActuatorHubRepository,
    private val waRepository: WindowActuatorSystemRepository
) : RecyclerView.Adapter<DeviceVH>() {

    override fun getItemCount(): Int = devices.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DeviceVH {
        // attachToRoot is false because the RecyclerView adds the view itself; the parent only
        // supplies layout params.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.cell_settings_device, parent, false)
        // Every holder receives the same lifecycle owner, host callbacks and all four repositories
        // this adapter was given.
        return DeviceVH(lifecycleOwner, view, settingsTabInterface, deviceResourceRepository, keypadCapabilitiesRepository, hubRepository, waRepository)
    }

    override fun onBindViewHolder(holder: DeviceVH, position: Int) {
        // Position indexes devices directly, which holds because getItemCount reports
        // devices.size.
        holder.bind(devices[position])
    }
}
