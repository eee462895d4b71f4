package com.brabefen.luna

import android.bluetooth.le.ScanResult
import com.brabefen.ble2.BrabeFenBluetoothManager
import com.brabefen.luna.standin.LockPeripheralLink
import com.brabefen.luna.standin.LockPeripheralStandIn
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/**
 * Idles the main looper until [done] holds, at most [tries] times, sleeping [sleepMs] between tries for background
 * work; [step] (e.g. [scanAnswering]) runs before each idle.
 */
internal fun waitUntil(tries: Int = 300, sleepMs: Long = 20, step: () -> Unit = {}, done: () -> Boolean) {
    repeat(tries) {
        step()
        ShadowLooper.idleMainLooper()
        if (done()) return
        Thread.sleep(sleepMs)
    }
}

/**
 * A [waitUntil] step: while [manager]'s Bluetooth is on, the device at [address] named [name] answers each scan
 * running (with [peer] behind its GATT link, if given).
 */
internal fun scanAnswering(manager: BrabeFenBluetoothManager, address: String, name: String, peer: LockPeripheralStandIn? = null): () -> Unit = {
    val adapter = manager.bluetoothAdapter!!
    if (adapter.isEnabled) {
        val device = adapter.getRemoteDevice(address).also { shadowOf(it).setName(name) }
        if (peer != null) LockPeripheralLink.attach(device, peer)
        @Suppress("DEPRECATION")
        shadowOf(adapter.bluetoothLeScanner).scanCallbacks.toList().forEach { it.onScanResult(0, ScanResult(device, null, -50, 0)) }
    }
}
