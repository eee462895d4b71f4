/*
 * Fills one settings row per device: `bind` picks a label, a click intent and an optional local
 * icon by device type. For most types it also subscribes to device-resource LiveData by serial,
 * and a remote icon is loaded into the same ImageView with Glide. Each result passes through the
 * companion's `handleResources`, which picks the image URL field by device type. Holders are
 * recycled, so each bind first runs the stored remover to detach the subscription left by the
 * previous device. The click listener is replaced on each bind and sends the chosen intent to the
 * hosting tab.
 */
package com.brabefen.luna.ui.main.house.settings

import android.app.ActivityOptions
import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import com.brabefen.luna.R
import com.brabefen.luna.alarms.deviceSettings.AlarmDeviceSettingsActivity
import com.brabefen.luna.cameras.settings.CameraSettingsActivity
import com.brabefen.luna.commons.model.AAEDeviceType
import com.brabefen.luna.constants.DeviceType
import com.brabefen.luna.doorpositionsensors.settings.DoorPositionSensorSettingsActivity
import com.brabefen.luna.model.AAEDevice
import com.brabefen.luna.model.Bridge
import com.brabefen.luna.model.Keypad
import com.brabefen.luna.model.deviceResourceModel.DeviceResourcesResponse
import com.brabefen.luna.model.doorbell.Doorbell
import com.brabefen.luna.model.intermediary.AppFeaturesModel
import com.brabefen.luna.repository.DeviceResourceRepository
import com.brabefen.luna.repository.KeypadCapabilitiesRepository
import com.brabefen.luna.settings.bridgeV2.BridgeSettingActivity
import com.brabefen.luna.ui.main.house.SettingsTabInterface
import com.brabefen.luna.ui.settings.KeypadSettingsActivity
import com.brabefen.luna.ui.settings.LockSettingsActivity
import com.brabefen.luna.ui.settings.keypad.MercurySettingsActivity
import com.brabefen.luna.ui.settings.keypad.pandora.PandoraSettingsActivity
import com.brabefen.luna.utils.AuResult
import com.brabefen.luna.windowactuators.navroute.WADeviceSettingsRoute
import com.brabefen.luna.windowactuators.repository.WindowActuatorHubRepository
import com.brabefen.luna.windowactuators.repository.WindowActuatorSystemRepository
import com.brabefen.luna.windowactuators.settings.WADeviceSettingsActivity
import com.bumptech.glide.Glide
import org.slf4j.LoggerFactory

/**
 * View holder for a device row in the settings tab.
 */
class DeviceVH(
    private val lifecycleOwner: LifecycleOwner,
    itemView: View,
    private val settingsTabInterface: SettingsTabInterface,
    private val deviceResourceRepository: DeviceResourceRepository,
    private val keypadCapabilitiesRepository: KeypadCapabilitiesRepository,
    private val hubRepository: WindowActuatorHubRepository,
    private val waRepository: WindowActuatorSystemRepository
) : RecyclerView.ViewHolder(itemView) {

    /**
     * Views are looked up once, when the holder is created, and reused on every bind.
     */
    private val iconView: ImageView = itemView.findViewById(R.id.device_settings_icon)
    private val textView: TextView = itemView.findViewById(R.id.device_settings_text)
    /**
     * Holds the last successful resources response; both icon loaders write it and read it back at
     * once to get the image URLs.
     */
    private var deviceResources: DeviceResourcesResponse? = null
    /**
     * Detaches the observer from the latest `observeDeviceResources` call. It is null when the
     * bound device did not subscribe or the repository returned no LiveData.
     */
    private var removeResourcesObserver: (() -> Unit)? = null

    /**
     * Runs one `when` over the device type, where each branch sets `label` and `intent` and may
     * set a local icon or subscribe to remote resources. Then it applies the text, the click
     * listener and the icon. Any type not listed throws.
     */
    fun bind(device: AAEDevice) {
        // Detaching first matters on recycled rows: without it, results for the previously bound
        // serial would keep replacing this row's icon.
        removeResourcesObserver?.invoke()
        removeResourcesObserver = null

        val context = itemView.context
        val label: String

        // As a `val` with no initializer, each branch must assign it exactly once; the throwing
        // `else` branch is what lets the compiler accept this.
        val intent: Intent

        /**
         * Settings icons set here are kept local; other devices load theirs from device resources.
         */
        @DrawableRes
        var imageView: Int = 0
        when (device.deviceType) {

            AAEDeviceType.LOCK -> {
                val lock = device.asLock

                intent = LockSettingsActivity.createIntent(context, lock)

                // The lock model label comes from the serial, so two locks with the same name can
                // still show different labels.
                label = when (DeviceType.fromSerialNumber(device.serial)) {
                    DeviceType.SAHARA -> context.getString(R.string.settings_lock_sahara)
                    DeviceType.KALAHARI -> context.getString(R.string.settings_lock_kalahari)
                    else -> context.getString(R.string.settings_lock_generic)
                }
                observeDeviceResources(lock)
            }

            AAEDeviceType.WINDOW_ACTUATOR_HUB -> {
                val hub = device.asWindowActuatorHub
                // The system is read from the local database and may be missing; then the intent
                // gets an empty house id instead of failing.
                val system = waRepository.getSystemFromDb(hub.systemId)
                intent = WADeviceSettingsActivity.createIntent(
                    context = context,
                    systemId = hub.systemId,
                    houseId = system?.houseId ?: "",
                    deviceId = hub.ID,
                    WADeviceSettingsRoute.HUB_SETTINGS
                )
                label = context.getString(R.string.settings_windowactuator_hub)
                observeDeviceResources(hub)
            }

            AAEDeviceType.WINDOW_ACTUATOR_SYSTEM -> {
                val system = device.asWindowActuatorSystem
                intent = WADeviceSettingsActivity.createIntent(
                    context = context,
                    systemId = system.systemId,
                    houseId = system.houseId
                )
                label = context.getString(R.string.settings_windowactuator_system)
                observeDeviceResources(system)
            }

            AAEDeviceType.ALARM_HUB -> {
                val hub = device.asAlarmHub
                intent = AlarmDeviceSettingsActivity.createIntent(context, hub)
                label = context.getString(R.string.alarm_device_settings)
                observeDeviceResources(hub)
            }

            AAEDeviceType.DOORBELL -> {
                val doorbell = device.asDoorbell
                // The intent carries a quick fade-in and fade-out animation bundle under an extra
                // key, for the camera settings screen to use.
                intent = CameraSettingsActivity.createIntent(context, doorbell).apply {
                    val activityOptions = ActivityOptions.makeCustomAnimation(
                        context,
                        R.anim.fade_in_quick,
                        R.anim.fade_out_quick
                    )
                    putExtra("extra_bundle_transition", activityOptions.toBundle())
                }

                // The name label is used only when the doorbell has a lock and a non-blank name.
                // For example, an indoor camera with a lock but a blank name falls through to the
                // indoor camera label.
                label = if (doorbell.hasLock() && !doorbell.name.isNullOrBlank()) {
                    // This device is paired with a lock.
                    context.getString(R.string.eagle_eye_settings, doorbell.name)
                } else {
                    // Standalone camera
                    when (doorbell.cameraType) {
                        Doorbell.CameraType.EagleIndoor -> context.getString(R.string.eagle_indoor)
                        Doorbell.CameraType.EagleOutdoor -> context.getString(R.string.eagle_outdoor)
                        Doorbell.CameraType.EagleDoorbell -> context.getString(R.string.eagle_doorbell)
                        else -> { context.getString(R.string.eagle_generic) }
                    }
                }

                // Doorbells never subscribe to resources, so this local choice is final. `Unknown`
                // gives 0, which leaves the icon empty.
                imageView = when (doorbell.cameraType) {
                    Doorbell.CameraType.EagleIndoor -> R.drawable.settings_eagle_indoor
                    Doorbell.CameraType.EagleOutdoor -> R.drawable.settings_eagle_outdoor
                    Doorbell.CameraType.EagleDoorbell -> R.drawable.settings_eagle_doorbell
                    Doorbell.CameraType.Unknown -> 0
                }
            }

            AAEDeviceType.KEYPAD -> {
                val keypad = device as Keypad
                val lockId = keypad.lockID
                label = context.getString(R.string.setting_keypad)

                // Both the feature flag and the serial check must pass. Only Pandora keypads load
                // a remote icon; the others get the generic local icon.
                val isPandora = AppFeaturesModel.isPandoraSettingEnabled() &&
                        keypadCapabilitiesRepository.isPandoraDevice(keypad.serial)

                if (isPandora) {
                    observeDeviceResources(keypad)
                    intent = PandoraSettingsActivity.createIntent(
                        context,
                        lockId,
                        keypad.serial
                    )
                } else {
                    // Only setting version 2 opens the Mercury screen; every other value opens the
                    // older keypad settings.
                    intent = if (AppFeaturesModel.keypadSettingVersion() == 2) {
                        MercurySettingsActivity.createIntent(context, lockId)
                    } else {
                        KeypadSettingsActivity.createIntent(context, lockId)
                    }
                    imageView = R.drawable.setting_icon_generic

                }


            }

            AAEDeviceType.BRIDGE -> {
                val bridge = device as Bridge
                label = context.getString(R.string.bridge_settings)
                observeDeviceResources(bridge)
                // The bridge settings screen is opened with the first entry of the bridge's lock
                // id list together with the bridge id.
                intent = BridgeSettingActivity.createIntent(context, bridge.lockId[0], (bridge.ID))
            }

            AAEDeviceType.DOOR_POSITION_SENSOR -> {
                // This uses the device id directly, with no cast, and shows a fixed local icon
                // instead of remote resources.
                intent = DoorPositionSensorSettingsActivity.createIntent(context!!, device.id)
                label = context.getString(R.string.settings_aa_door_position_sensor)
                imageView = R.drawable.settings_icon_door_sensor
            }

            else -> {
                // Reaching here means the row list holds a type this holder cannot show, and
                // binding stops with an exception.
                throw IllegalArgumentException("I don't know what device this is.")
            }
        }

        textView.text = label

        // A new listener replaces the old one on each bind, and it captures this bind's intent.
        itemView.setOnClickListener { view ->
            launchIntent(intent, view)
        }

        // For types that subscribed, this is 0 and clears any old icon. The remote image is
        // applied only when a resources result arrives.
        iconView.setImageResource(imageView)
    }

    /**
     * Subscribing to the deviceResource
     */
    internal fun observeDeviceResources(deviceResources: AAEDevice) {
        // A null LiveData means nothing to observe, so the method returns and the remover that
        // `bind` cleared stays null.
        val liveData = deviceResourceRepository.getDeviceResourcesRx(null, deviceResources.serial)
            ?: return
        // The observer keeps the device and this holder so the companion can pick the right icon
        // field for each result.
        val observer = Observer<AuResult<DeviceResourcesResponse>> { deviceResourcesResponseAuResult ->
            handleResources(deviceResources, this, deviceResourcesResponseAuResult)
        }
        // The subscription is tied to the lifecycle owner, so it also ends when the owner is
        // destroyed, not only when the row is rebound.
        liveData.observe(lifecycleOwner, observer)
        removeResourcesObserver = { liveData.removeObserver(observer) }
    }

    /**
     * The activity start goes through the tab interface, because the holder itself only has a
     * context and no activity.
     */
    private fun launchIntent(intent: Intent, view: View) {
        settingsTabInterface.startActivityFromAdapter(intent)
    }

    /**
     * Load settings icon - imageView
     */
    private fun loadSettingsIcon(deviceResource: AuResult<DeviceResourcesResponse>) {
        // On success it stores the response and loads the general settings icon URL as a bitmap.
        // On failure it only logs, so the icon already shown stays.
        when (deviceResource) {
            is AuResult.Success -> {
                deviceResources = deviceResource.value
                val deviceImageResources = deviceResources?.mainImageUrls
                Glide.with(iconView)
                    .asBitmap()
                    .load(deviceImageResources?.settingsIcon)
                    .into(iconView)
            }
            is AuResult.Failure -> logger.error(deviceResource.error.message)
        }
    }

    /**
     * Load window actuator system settings icon - imageView
     */
    private fun loadWaSystemIcon(deviceResource: AuResult<DeviceResourcesResponse>) {
        // Works like `loadSettingsIcon` but reads the window actuator system icon URL from the
        // same image URL set.
        when (deviceResource) {
            is AuResult.Success -> {
                deviceResources = deviceResource.value
                val deviceImageResources = deviceResources?.mainImageUrls
                Glide.with(iconView)
                    .asBitmap()
                    .load(deviceImageResources?.waSystemSettingsIcon)
                    .into(iconView)
            }
            is AuResult.Failure -> logger.error(deviceResource.error.message)
        }
    }

    private companion object {
        private val logger = LoggerFactory.getLogger(DeviceVH::class.java)

        /**
         * Only window actuator systems use the system-specific icon; every other subscribing type
         * (lock, hub, alarm hub, Pandora keypad, bridge) uses the general settings icon.
         */
        fun handleResources(
            deviceResources: AAEDevice,
            settingsVH: DeviceVH,
            deviceResourcesResponse: AuResult<DeviceResourcesResponse>
        ) {
            if (AAEDeviceType.WINDOW_ACTUATOR_SYSTEM == deviceResources.deviceType) {
                settingsVH.loadWaSystemIcon(deviceResourcesResponse)
            } else {
                settingsVH.loadSettingsIcon(deviceResourcesResponse)
            }
        }
    }
}
