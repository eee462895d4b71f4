/*
 * Renders one door's settings cell: its name, a four-column grid of the door's devices, and, for
 * locks that support subscriptions, a subscription entry with a reminder badge. bind gathers the
 * door's devices into one ordered list and gives it to a new DeviceAdapter on every call. The
 * badge and click handler follow an Rx reminder-visibility stream. Its disposer is kept in
 * clearSubscription and run at the start of the next bind, so a recycled holder stops reacting to
 * the previous door's lock.
 */
package com.brabefen.luna.ui.main.house.settings

import android.view.View

import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.brabefen.luna.databinding.CellSettingsDevicesBinding
import com.brabefen.luna.model.AAEDevice
import com.brabefen.luna.model.User
import com.brabefen.luna.model.utility.Door
import com.brabefen.luna.repository.DeviceResourceRepository
import com.brabefen.luna.repository.KeypadCapabilitiesRepository
import com.brabefen.luna.settings.subscriptions.SubscriptionsDataStoreManager
import com.brabefen.luna.ui.main.house.SettingsTabInterface
import com.brabefen.luna.ui.widgets.BadgeView
import com.brabefen.luna.windowactuators.repository.WindowActuatorHubRepository
import com.brabefen.luna.windowactuators.repository.WindowActuatorSystemRepository

import org.slf4j.Logger
import org.slf4j.LoggerFactory

class DoorViewHolder(
    private val lifecycleOwner: LifecycleOwner,
    private val binding: CellSettingsDevicesBinding,
    private val settingsTabInterface: SettingsTabInterface,
    private val deviceResourceRepository: DeviceResourceRepository,
    private val keypadCapabilitiesRepository: KeypadCapabilitiesRepository,
    private val hubRepository: WindowActuatorHubRepository,
    private val waRepository: WindowActuatorSystemRepository,
    private val subscriptionsDataStoreManager: SubscriptionsDataStoreManager
) : RecyclerView.ViewHolder(binding.root) {

    /**
     * Disposer for the reminder stream started by the latest bind. It stays null when no stream
     * was started: no lock, an unsupported lock, or no current user.
     */
    private var clearSubscription: (() -> Unit)? = null

    fun bind(door: Door) {
        // Without this, the old stream would keep setting the badge and click listener for the
        // previous lock on views that now show a different door.
        clearSubscription?.invoke()
        clearSubscription = null
        binding.cellSettingsName.text = door.name.resolve(itemView.context)

        binding.cellSettingsDeviceRecycler.layoutManager = GridLayoutManager(itemView.context, 4)

        val devices = mutableListOf<AAEDevice>()

        // Hidden by default so a recycled cell that last showed a subscription lock does not keep
        // the entry visible for a door without one.
        binding.vsLockSubscriptionsContainer.visibility = View.GONE
        door.lock?.let { lock ->
            devices.add(lock)
            // Comparing with true treats a null result the same as false.
            if (lock.isSupportLockSubscription() == true) {

                binding.vsLockSubscriptionsContainer.visibility = View.VISIBLE

                // When there is no current user, the container stays visible with no click
                // listener and the error is only logged.
                User.currentUser()?.let { user ->
                    val subscription = subscriptionsDataStoreManager.getVisibilitySubscriptionRemindRx(user.userID, lock.id)
                        .subscribe { visibility ->
                            if (visibility) {
                                binding.vsLockSubscriptionsBadge.setBadgeVisibility(BadgeView.Visibility.VISIBLE)
                            } else {
                                binding.vsLockSubscriptionsBadge.setBadgeVisibility(BadgeView.Visibility.INVISIBLE)
                            }
                            // The listener is replaced on each emission, so a click always passes
                            // the most recently emitted visibility.
                            binding.vsLockSubscriptionsContainer.setOnClickListener {
                                settingsTabInterface.clickVideoStreamingLockSubscription(lock, visibility)

                                // Only locks with this module have their reminder state written
                                // back when tapped.
                                if (lock.hasAzureDragonModule())
                                    subscriptionsDataStoreManager.setVisibilitySubscriptionRemindRx(user.userID, lock.id).subscribe()
                            }
                        }
                    clearSubscription = { subscription.dispose() }
                } ?: logger.error("Current user is null")

            } else
                binding.vsLockSubscriptionsContainer.visibility = View.GONE
        }

        door.waSystem?.let {
            devices.add(it)
        }
        door.omniHub?.let {
            devices.add(it)
        }
        door.alarmHub?.let {
            devices.add(it)
        }
        // Insertion order sets grid order: lock, window actuator system, omni hub, alarm hub,
        // every camera, keypad, bridge, then position sensor.
        devices.addAll(door.cameras)
        door.keypad?.let {
            devices.add(it)
        }
        door.bridge?.let {
            // A bridge is listed only when its model reports standalone; other bridges never
            // appear in the grid.
            if (it.model.isAStandaloneBridge()) {
                devices.add(it)
            }
        }
        door.doorPositionSensor?.let {
            devices.add(it)
        }

        // A new adapter is built on every bind. The subscriptions store is not passed on to it.
        binding.cellSettingsDeviceRecycler.adapter =
            DeviceAdapter(lifecycleOwner, devices, settingsTabInterface, deviceResourceRepository, keypadCapabilitiesRepository, hubRepository, waRepository)
    }

    companion object {
        private val logger: Logger = LoggerFactory.getLogger(DoorViewHolder::class.simpleName)
    }
}
