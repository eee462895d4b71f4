/*
 * Loads one bridge or lock, chosen by the constructor's deviceType and id, and caches it so later
 * Wi-Fi setup steps can be reported to WifiSetupMetricsV2 with that model. initializeComponents
 * must finish before submitWifiMetrics, or the cached model is still null and each step is dropped
 * with a warning. The per-call connectedDeviceType decides which cached model is read, separately
 * from the deviceType used when loading.
 */
package com.brabefen.luna.ui.setup.common.wifiProvision.metrics

import androidx.compose.runtime.internal.StabilityInferred
import com.brabefen.luna.analytics.setupMetrics.WifiSetupMetricsV2
import com.brabefen.luna.analytics.setupMetrics.WifiSetupMetricsV2.WifiSetupLog
import com.brabefen.luna.model.Bridge
import com.brabefen.luna.model.Lock
import com.brabefen.luna.repository.DoorbellRepository
import com.brabefen.luna.repository.LockRepository
import com.brabefen.luna.repository.bridge.BridgeRepository
import com.brabefen.luna.wifi.setup.model.ConnectedDeviceType
import org.slf4j.Logger
import org.slf4j.LoggerFactory

@StabilityInferred(parameters = 0)
class WifiMetricsDelegate(
    val lockRepository: LockRepository,
    val bridgeRepository: BridgeRepository,
    val doorbellRepository: DoorbellRepository,
    val deviceType: ConnectedDeviceType,
    val id: String?
) {

    /**
     * Only the field matching deviceType is ever assigned here; the other stays null.
     */
    private var bridge: Bridge? = null
    private var lock: Lock? = null

    companion object {
        val LOG: Logger = LoggerFactory.getLogger(WifiMetricsDelegate::class.java)
    }

    suspend fun initializeComponents() {
        // The nullable id is passed to the repository lookup as given.
        when (deviceType) {
            ConnectedDeviceType.VENUS -> {
                bridge = bridgeRepository.getBridgeByBridgeID(id)
            }
            ConnectedDeviceType.LOCK -> {
                lock = lockRepository.lockFromDB(id)
            }
        }
    }

    /**
     * Submits the setup step for the loaded bridge or lock; logs a warning when it was not loaded.
     */
    suspend fun submitWifiMetrics(
        wifiSetupLog: WifiSetupLog,
        connectedDeviceType: ConnectedDeviceType
    ) {
        when (connectedDeviceType) {
            ConnectedDeviceType.VENUS -> {
                // A local copy lets the null check smart-cast the mutable property.
                val bridge = this.bridge
                if (bridge == null) {
                    LOG.warn("Unable to send Kibana metrics, Bridge is null in step :$wifiSetupLog")
                    return
                }
                WifiSetupMetricsV2.wifiSetupStepForVenus(wifiSetupLog, bridge)
            }
            ConnectedDeviceType.LOCK -> {
                val lock = this.lock
                if (lock == null) {
                    LOG.warn("Unable to send Kibana metrics, Lock is null in step :$wifiSetupLog")
                    return
                }
                WifiSetupMetricsV2.wifiSetupStepForLock(wifiSetupLog, lock)
            }
        }
    }
}
