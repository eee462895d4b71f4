/*
 * Sets up and tears down phone audio for a doorbell stream session. It takes transient voice
 * focus, switches the audio mode and chooses an output among Bluetooth, a wired or USB headset,
 * the loudspeaker and the earpiece. setupAudio registers a headset-plug receiver, an audio device
 * callback on Android S and later, and a Bluetooth headset profile proxy, then picks the first
 * route. Those callbacks later reroute through onHeadsetPlugChanged and setSpeakerOutput, and they
 * share the bluetoothAudioActive, wiredHeadsetPlugged and connectedBtDevice flags. restoreAudio
 * undoes that setup, and it relies on setupAudio having run first, because only setupAudio records
 * originalMode. Below S, Bluetooth audio goes through SCO calls on the proxy path; from S on it
 * goes through the communication-device API.
 */
package com.brabefen.luna.system.videostream

import android.Manifest
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Looper

import androidx.annotation.RequiresApi
import androidx.core.content.ContextCompat

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.slf4j.LoggerFactory

/**
 * One instance can serve repeated setupAudio/restoreAudio pairs, because restoreAudio resets every
 * routing flag and keeps the scope alive.
 */
class DoorbellAudioManager(val context: Context) {

    companion object {
        private val logger = LoggerFactory.getLogger(DoorbellAudioManager::class.java)
    }

    private val audioManager = context.getSystemService(AudioManager::class.java)
    private val bluetoothAdapter = context.getSystemService(BluetoothManager::class.java).adapter
    /**
     * SupervisorJob keeps one failed connect coroutine from cancelling the others, and
     * restoreAudio cancels only children, so the scope stays usable.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Read by the volume UI calls; it stays 0 until setupAudio stores the caller's stream.
     */
    private var streamType: Int = 0
    private var originalMode: Int = 0
    private var connectedBtDevice : AudioDeviceInfo? = null
    /**
     * Set when SCO starts or a SCO device is routed, and cleared on removal, on disconnect and in
     * restoreAudio; while true, unplugging a wired headset and setupAudio's first routing leave
     * the output alone.
     */
    private var bluetoothAudioActive = false
    /**
     * Decides earpiece (true) versus loudspeaker (false) when Bluetooth audio goes away.
     */
    private var wiredHeadsetPlugged = false
    /**
     * Guards unregisterReceiver, so calling restoreAudio twice or before setup skips the
     * unregister.
     */
    private var receiverRegistered = false
    private var headsetProxy: BluetoothProfile? = null
    /**
     * USB devices count as headsets here, so a USB audio device is routed and detected like a
     * wired headset.
     */
    private val headsetDeviceTypes = listOf(
        AudioDeviceInfo.TYPE_WIRED_HEADSET,
        AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
        AudioDeviceInfo.TYPE_USB_DEVICE,
        AudioDeviceInfo.TYPE_USB_HEADSET,
    )
    private var events: Events? = null

    interface Events {
        fun onMute()
        fun onUnmute()
    }

    private val mainHandler : Handler = Handler(Looper.getMainLooper())
    /**
     * The same object must be passed to abandonAudioFocusRequest in restoreAudio.
     */
    private val focusRequest: AudioFocusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
        .setWillPauseWhenDucked(false)
        .setAudioAttributes(
            AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                .build()
        )
        .build()

    private var headsetReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        // Values of the broadcast's "state" extra; a missing extra reads as unplugged.
        val STATE_UNPLUGGED = 0
        val STATE_PLUGGED = 1

        override fun onReceive(
            context: Context,
            intent: Intent
        ) {
            when (intent.action) {
                Intent.ACTION_HEADSET_PLUG ->  {
                    // For example, state 1 gives true, while 0 or any other value gives false.
                    val pluggedIn =
                        intent.getIntExtra(
                            "state",
                            STATE_UNPLUGGED
                        ) == STATE_PLUGGED
                    logger.info("A wired headset has been " + if (pluggedIn) "Plugged" else "Unplugged")
                    this@DoorbellAudioManager.onHeadsetPlugChanged(pluggedIn)
                }
            }
        }
    }

    val handler get() = mainHandler

    @RequiresApi(Build.VERSION_CODES.S)
    private fun routeToWiredHeadset() {
        // Takes the first match in the system's device order, not in headsetDeviceTypes order.
        val wiredAudioDevice = audioManager.availableCommunicationDevices
            .firstNotNullOfOrNull {
                device -> if (device.type in headsetDeviceTypes) device else null
            }
        if (wiredAudioDevice != null) {
            if (audioManager.setCommunicationDevice(wiredAudioDevice)) {
                logger.info("Successfully set audio device: $wiredAudioDevice")
                // Direction 0 leaves the volume unchanged and only shows the volume UI.
                audioManager.adjustStreamVolume(streamType, 0, AudioManager.FLAG_SHOW_UI)
            }
            else {
                logger.error("Error setting audio device: $wiredAudioDevice")
            }
        }
        else {
            logger.error("Error connecting to wired headset")
        }
    }

    @RequiresApi(Build.VERSION_CODES.S)
    private val audioDeviceListener: AudioDeviceCallback = object : AudioDeviceCallback() {
        override fun onAudioDevicesAdded(addedDevices: Array<AudioDeviceInfo?>?) {
            // Only the first SCO device in the batch is taken, and only while no Bluetooth route
            // is active; later SCO devices are ignored until this one is removed.
            if (!bluetoothAudioActive && addedDevices != null) {
                val bluetoothSco = addedDevices.firstOrNull { dev -> dev?.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO } ?: return
                logger.info("Set audio to BT device")
                bluetoothAudioActive = true
                connectedBtDevice = bluetoothSco
                audioManager.setCommunicationDevice(bluetoothSco)
            }
        }

        override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo?>?) {
            // Null when the array is null, which the == true check treats as not ours.
            val ourRemovedDevice = removedDevices?.contains(connectedBtDevice)
            if (ourRemovedDevice == true) {
                logger.info("our connected BT device was removed, restore audio")
                // With a wired headset still plugged, the forced route is cleared (earpiece path);
                // otherwise audio goes to the loudspeaker.
                setSpeakerOutput(!wiredHeadsetPlugged)
                connectedBtDevice = null
                bluetoothAudioActive = false
            }
        }
    }

    /**
     * Acts only when a wired or USB device is present; otherwise SCO keeps running.
     */
    fun disconnectBluetoothSco() {
        if (hasWiredHeadset()) {
            audioManager.stopBluetoothSco()
            audioManager.isBluetoothScoOn = false
            setSpeakerOutput(false)
            logger.info("Connected to wired headset")
        }
    }

    private val bluetoothHeadsetListener = object : BluetoothProfile.ServiceListener {

        // Polls the proxy up to 5 more times, 500ms apart, so it waits at most 2500ms. For
        // example, if a device shows up on the third poll, retries is 3 and the log reports
        // 1500ms.
        suspend fun connect(profile: Int, proxy: BluetoothProfile) {
            withContext(Dispatchers.IO) {
                if (ContextCompat.checkSelfPermission(
                        context,
                        Manifest.permission.BLUETOOTH
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    logger.warn("Missing bluetooth permission")
                    return@withContext
                }
                var retries = 0
                var devices: List<BluetoothDevice> = emptyList()
                if (profile == BluetoothProfile.HEADSET) {
                    devices = proxy.connectedDevices
                    // Wait for bluetooth device to fully connect
                    while (devices.isEmpty() && retries < 5) {
                        delay(500L)
                        retries++
                        devices = proxy.connectedDevices
                    }
                }

                // For any profile other than HEADSET the list stays empty, so this returns at
                // once.
                if (devices.isEmpty()) {
                    logger.info("No connected BT audio device found after 2500ms")
                    return@withContext
                }

                @Suppress("deprecation")
                logger.debug("Attempting to connect to the first available BT audio device")
                // The first device that is both connected and advertises the audio service wins:
                // SCO is turned on, speakerphone off, and the loop ends.
                for (device in proxy.connectedDevices) {
                    val connected = proxy.getConnectionState(device) == BluetoothProfile.STATE_CONNECTED
                    val hasAudioService = device.bluetoothClass.hasService(BluetoothClass.Service.AUDIO)
                    if (connected && hasAudioService) {
                        audioManager.apply {
                            isBluetoothScoOn = true
                            isSpeakerphoneOn = false
                            startBluetoothSco()
                        }
                        bluetoothAudioActive = true
                        logger.info("Connected to ${device.name} after ${retries * 500}ms")
                        return@withContext
                    } else {
                        logger.warn("Couldn't connect to ${device.name}")
                    }
                }
            }
        }

        override fun onServiceConnected(profile: Int, proxy: BluetoothProfile) {
            logger.debug("BT onServiceConnected")
            if (profile == BluetoothProfile.HEADSET) {
                headsetProxy = proxy
                // The proxy is kept so restoreAudio can close it; on S and later the coroutine
                // does nothing, because audioDeviceListener handles routing there.
                scope.launch {
                    try {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                            connect(profile, proxy)
                        }
                    } catch (e: CancellationException) {
                        logger.warn("Error connecting to bluetooth headset ${e.message}")
                    }
                }
            }
        }
        override fun onServiceDisconnected(profile: Int) {
            logger.debug("BT onServiceDisconnected $profile")
            if (profile != BluetoothProfile.HEADSET) {
                return
            }
            // Drops SCO, then picks earpiece or loudspeaker based on the last known wired-headset
            // state.
            audioManager.isBluetoothScoOn = false
            bluetoothAudioActive = false
            setSpeakerOutput(!wiredHeadsetPlugged)
        }
    }

    private fun hasWiredHeadset(): Boolean {
        // Looks at both input and output devices.
        return audioManager.getDevices(AudioManager.GET_DEVICES_ALL)
            .any { device -> device.type in headsetDeviceTypes }
    }

    /**
     * Called with the broadcast's plug state and by setupAudio with true when a headset is already
     * present.
     */
    fun onHeadsetPlugChanged(deviceConnected: Boolean) {
        if (deviceConnected) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                routeToWiredHeadset()
            } else {
                disconnectBluetoothSco()
            }
        }
        else if (!bluetoothAudioActive) {
            setSpeakerOutput(true)
        }
        wiredHeadsetPlugged = deviceConnected
    }

    /**
     * Below S this only toggles speakerphone. From S on, true forces the built-in speaker and
     * false clears the forced device.
     */
    fun setSpeakerOutput(enabled: Boolean) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            @Suppress("DEPRECATION")
            audioManager.isSpeakerphoneOn = enabled
            return
        }
        if (enabled) {
            val loudspeaker = audioManager.availableCommunicationDevices
                .find { dev -> dev.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }
            if (loudspeaker != null) {
                audioManager.setCommunicationDevice(loudspeaker)
                logger.info("Audio switched to loudspeaker")
            }
            else {
                // No built-in speaker is listed, so the forced route is cleared instead.
                audioManager.clearCommunicationDevice()
            }
        } else {
            audioManager.clearCommunicationDevice()
            logger.info("Audio switched to earpiece")
        }
    }

    fun muteMicrophone(mute: Boolean) {
        audioManager.isMicrophoneMute = mute
    }

    fun restoreAudio() {
        // Clearing events and cancelling children first stops a pending connect at its next delay,
        // before SCO is torn down below.
        events = null
        scope.coroutineContext.cancelChildren()
        audioManager.abandonAudioFocusRequest(focusRequest)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            audioManager.clearCommunicationDevice()
            audioManager.unregisterAudioDeviceCallback(audioDeviceListener)
        } else if (bluetoothAudioActive) {
            audioManager.stopBluetoothSco()
            audioManager.isBluetoothScoOn = false
        }
        // Puts back the mode recorded by setupAudio.
        audioManager.mode = originalMode
        headsetProxy?.let { bluetoothAdapter?.closeProfileProxy(BluetoothProfile.HEADSET, it) }
        headsetProxy = null
        connectedBtDevice = null
        bluetoothAudioActive = false
        muteMicrophone(false)

        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; it is logged and ignored.
        try {
            if (receiverRegistered) {
                context.unregisterReceiver(headsetReceiver)
                receiverRegistered = false
            }
        } catch (e: IllegalArgumentException) {
            logger.warn(e.message)
        }
    }

    fun setupAudio(streamType: Int, events: Events?) {
        this.streamType = streamType
        this.events = events

        if (bluetoothAdapter != null){
            // The proxy arrives asynchronously in onServiceConnected, after this method returns.
            bluetoothAdapter
                .getProfileProxy(
                    context,
                    bluetoothHeadsetListener,
                    BluetoothProfile.HEADSET
                )
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Callbacks run on the main looper.
            audioManager.registerAudioDeviceCallback(audioDeviceListener, mainHandler)
        }
        audioManager.requestAudioFocus(focusRequest)
        context.registerReceiver(headsetReceiver, IntentFilter(Intent.ACTION_HEADSET_PLUG))
        receiverRegistered = true

        // Recorded before the mode changes so restoreAudio can put it back.
        originalMode = audioManager.mode
        // The voice-call stream gets in-communication mode; any other stream gets normal mode.
        if (streamType == AudioManager.STREAM_VOICE_CALL) {
            audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
        } else {
            audioManager.mode = AudioManager.MODE_NORMAL
        }

        // Leave routing alone while Bluetooth audio is already active
        if (!bluetoothAudioActive){
            // First route: a wired or USB headset if present, otherwise the loudspeaker.
            if (hasWiredHeadset()) {
                onHeadsetPlugChanged(true)
            }
            else {
                setSpeakerOutput(true)
            }
        }
    }

    /**
     * Shows the volume UI for the session's stream without changing its level.
     */
    fun showCurrentVolume() {
        audioManager.adjustStreamVolume(
            streamType,
            0,
            AudioManager.FLAG_SHOW_UI
        )
    }
}
