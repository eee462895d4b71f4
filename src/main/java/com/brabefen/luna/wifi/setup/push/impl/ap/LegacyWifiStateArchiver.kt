package com.brabefen.luna.wifi.setup.push.impl.ap

import android.content.Context
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import com.brabefen.luna.utils.BrabeFenUtils
import com.brabefen.luna.utils.BasicOperationResult
import com.brabefen.luna.utils.logErrorCode
import com.brabefen.luna.wifi.setup.APUtils
import com.brabefen.luna.wifi.setup.push.error.DeviceStateArchiverErrorCode
import com.brabefen.luna.wifi.setup.push.error.DeviceStateUnarchiverErrorCode
import com.brabefen.luna.wifi.setup.push.intf.DeviceStateArchiver
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * State archiver/unarchiver that saves the currently connected wifi network through the
 * WifiManager and reconnects to it on restore.
 */
class LegacyWifiStateArchiver(
    private val mContext: Context
) : DeviceStateArchiver {

    companion object {
        private val logger: Logger = LoggerFactory.getLogger(LegacyWifiStateArchiver::class.java.simpleName)
    }

    /**
     * Reads the "networkInfo" entry written by saveState. A missing entry, or one that is not a
     * WifiInfo, makes the cast throw instead of returning an error result.
     */
    override fun restoreState(inState: Map<String, Any?>):
            BasicOperationResult<Unit,
                    DeviceStateUnarchiverErrorCode, Throwable> {
        logger.info("Restoring State")
        //--------------------------
        //Get Access to the WifiManager.  If this fails, we have an illegal device state
        //--------------------------
        val applicationContext = mContext.applicationContext
        // The application context is used for both the service lookup and the connect call below.
        // A null WifiManager is reported as ILLEGAL_DEVICE_STATE, not as an unarchive failure.
        val wifiManager = applicationContext.getSystemService(WifiManager::class.java)
                ?: let {
                    val exception = IllegalStateException("Could not find the Wifi Manager.  Wifi may not " +
                            "be an option on this device.  How the H... did we get here??!")
                    logger.error(exception.message, exception)
                    return@restoreState BasicOperationResult<Unit, DeviceStateUnarchiverErrorCode,
                            Throwable>(
                            DeviceStateUnarchiverErrorCode.ILLEGAL_DEVICE_STATE, exception)
                }
        //--------------------------
        //Read the connection info stored by saveState
        //--------------------------
        val oldState = inState["networkInfo"] as WifiInfo
        // WifiInfo reports a network id of -1 when no network was connected at save time. In that
        // case there is nothing to reconnect to, and restoring still counts as success.
        val oldNet = oldState.networkId
        //--------------------------
        //Nothing to restore when no network was connected
        //--------------------------
        if (-1 == oldNet) {
            logger.info("No previously connected wifi network")
            return BasicOperationResult<Unit, DeviceStateUnarchiverErrorCode, Throwable>(
                Unit
            )
        }
        //--------------------------
        //We have the old state to restore to
        //--------------------------
        logger.info("Restoring wifi state: net=$oldNet")
        //--------------------------
        //Remove the double quotes if they exist
        //--------------------------
        val ssid = BrabeFenUtils.PATTERN_QUOTE.matcher(oldState.ssid?: "").replaceAll("")
        val networkRequest = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()

        logger.info("Connecting to wifi network")
        // The error code is checked first. requireSuccess is only reached when errorCode is null,
        // so the NetworkConnectionWrapper is read only on a successful connect.
        APUtils.connectToWifiNetwork(
            applicationContext,
            wifiManager,
            oldNet,
            networkRequest,
            ssid ).let { networkConnectionResult ->
                networkConnectionResult.errorCode?.let {requestErrorCode->
                    val exception = networkConnectionResult.error
                    logErrorCode(logger, requestErrorCode, exception)
                    return@restoreState BasicOperationResult<Unit, DeviceStateUnarchiverErrorCode, Throwable>(
                        DeviceStateUnarchiverErrorCode.UNARCHIVE_FAILED, exception
                    )
                }
                networkConnectionResult.requireSuccess().let { successResult ->
                    val wrapper = successResult
                    logger.debug("Connected to network $wrapper")
                    // The wrapper is closed right away. Restoration only needs the connect to
                    // succeed, and nothing here keeps using that network afterwards.
                    wrapper.close()
                }
        }
        logger.info("Wifi Restoration complete")
        return BasicOperationResult<Unit, DeviceStateUnarchiverErrorCode, Throwable>(
            Unit
        )


    }

    /**
     * Stores the whole WifiInfo under "networkInfo", the key restoreState reads. Saving while
     * disconnected stores a WifiInfo with network id -1, which restoreState then skips.
     */
    override fun saveState(outState: MutableMap<String, Any?>):
            BasicOperationResult<Unit, DeviceStateArchiverErrorCode, Throwable> {
        //--------------------------
        //Get Access to the WifiManager.  If this fails, we have an illegal device state
        //--------------------------
        val wifiManager = mContext.applicationContext.getSystemService(WifiManager::class.java)
            ?: let {
                val exception = IllegalStateException("Could not find the Wifi Manager.  Wifi may not " +
                        "be an option on this device")
                logger.error(exception.message, exception)
                return@saveState BasicOperationResult<Unit, DeviceStateArchiverErrorCode, Throwable>(
                    DeviceStateArchiverErrorCode.ILLEGAL_DEVICE_STATE, exception)
            }
        //--------------------------
        //Persist the current connection info
        //--------------------------
        outState["networkInfo"] = wifiManager.connectionInfo
        //--------------------------
        //Success return
        //--------------------------
        return BasicOperationResult<Unit, DeviceStateArchiverErrorCode, Throwable>(
            Unit
        )
    }
}
