/*
 * Shows one settings cell per door in the `doors` list. Each view holder gets a freshly inflated
 * CellSettingsDevicesBinding plus the lifecycle owner, settings-tab callback, repositories and
 * subscriptions store this adapter was built with. Binding a row just hands that row's door to
 * DoorViewHolder.bind, which fills in the cell.
 */
package com.brabefen.luna.ui.main.house.settings

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView

import com.brabefen.luna.databinding.CellSettingsDevicesBinding
import com.brabefen.luna.model.utility.Door
import com.brabefen.luna.repository.DeviceResourceRepository
import com.brabefen.luna.repository.KeypadCapabilitiesRepository
import com.brabefen.luna.settings.subscriptions.SubscriptionsDataStoreManager
import com.brabefen.luna.ui.main.house.SettingsTabInterface
import com.brabefen.luna.windowactuators.repository.WindowActuatorHubRepository
import com.brabefen.luna.windowactuators.repository.WindowActuatorSystemRepository

import kotlin.jvm.JvmField

import org.slf4j.LoggerFactory

class DoorAdapter(
    private val lifecycleOwner: LifecycleOwner,
    private val settingsTabInterface: SettingsTabInterface,
    private val deviceResourceRepository: DeviceResourceRepository,
    private val keypadCapabilitiesRepository: KeypadCapabilitiesRepository,
    private val hubRepository: WindowActuatorHubRepository,
    private val waRepository: WindowActuatorSystemRepository,
    private val subscriptionsDataStoreManager: SubscriptionsDataStoreManager

) : RecyclerView.Adapter<DoorViewHolder>() {

    /**
     * Exposed to Java as a plain public field with no setter logic. Replacing the list does not
     * notify the RecyclerView, so the caller must trigger a notify call or the rows stay stale.
     */
    @JvmField
    var doors: List<Door> = listOf()

    override fun getItemCount(): Int {
        return doors.size
    }

    override fun onBindViewHolder(holder: DoorViewHolder, position: Int) {
        // RecyclerView only passes positions in 0 until getItemCount(), so this index stays inside
        // the current list.
        val door = doors[position]
        holder.bind(door)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DoorViewHolder {
        // attachToParent is false because RecyclerView attaches the returned holder view itself.
        val binding =
            CellSettingsDevicesBinding.inflate(LayoutInflater.from(parent.context), parent, false)

        return DoorViewHolder(lifecycleOwner, binding, settingsTabInterface, deviceResourceRepository, keypadCapabilitiesRepository, hubRepository, waRepository, subscriptionsDataStoreManager)
    }

    companion object {
        private val logger = LoggerFactory.getLogger(DoorAdapter::class.java)
    }
}
