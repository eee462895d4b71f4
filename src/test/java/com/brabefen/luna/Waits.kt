package com.brabefen.luna

import android.bluetooth.le.ScanResult
import android.os.Looper
import com.brabefen.ble2.BrabeFenBluetoothManager
import com.brabefen.luna.standin.LockPeripheralLink
import com.brabefen.luna.standin.LockPeripheralStandIn
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.time.Duration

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

/** [waitUntil] for Compose pages whose spinners never let the looper idle: the clock steps a frame (16 ms) at a time. */
internal fun waitFramesUntil(tries: Int = 2000, step: () -> Unit = {}, done: () -> Boolean) {
    repeat(tries) {
        step()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
        if (done()) return
        Thread.sleep(5)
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
