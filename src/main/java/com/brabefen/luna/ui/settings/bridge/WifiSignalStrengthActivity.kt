/*
 * Shows the Wi-Fi signal status of the bridge attached to a lock, given a lock id passed in the
 * launching intent. onCreate loads the lock from the repository and closes the screen if the lock
 * or its bridge is missing. It then fills the layout with placeholders and asks
 * SignalStrengthViewModel for a fresh telemetry reading. Each success is classified by
 * bindSignalStrength as offline, fair or good and drawn through showStatus. A failure is drawn
 * through showFetchError. The troubleshoot button opens a branded help URL.
 */
package com.brabefen.luna.ui.settings.bridge

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProviders
import com.brabefen.luna.R
import com.brabefen.luna.constants.Urls
import com.brabefen.luna.databinding.ActivityWifiSignalStrengthBinding
import com.brabefen.luna.model.Bridge
import com.brabefen.luna.model.Lock
import com.brabefen.luna.model.bridge.RemoteLockStatus
import com.brabefen.luna.network.http.BrandedUrlCreator
import com.brabefen.luna.repository.LockRepository
import com.brabefen.luna.utils.AuResult
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import org.slf4j.LoggerFactory

/**
 * RSSI is in dBm, so a higher number means a stronger signal. A reading equal to or below this
 * counts as fair: -65 and -72 are fair, while -60 is good.
 */
private const val RSSI_THRESHOLD: Int = -65

@AndroidEntryPoint
class WifiSignalStrengthActivity : AppCompatActivity() {

    companion object {
        private val logger = LoggerFactory.getLogger(WifiSignalStrengthActivity::class.java)

        @JvmStatic
        fun createIntent(activity: Activity, lockId: String): Intent {
            val intent = Intent(activity, WifiSignalStrengthActivity::class.java)
            intent.putExtra("com.brabefen.lock_extras_key", lockId)
            return intent
        }
    }

    /**
     * Set only when the repository returns a lock. onCreate finishes and returns before any read
     * when there is none, so later methods can use it without a check.
     */
    private lateinit var lock : Lock
    private var bridge : Bridge? = null
    private lateinit var binding: ActivityWifiSignalStrengthBinding
    @Inject
    lateinit var brandedUrlCreator: BrandedUrlCreator
    @Inject
    lateinit var lockRepository: LockRepository

    /**
     * Sets every header label and puts the placeholder string in every value. showStatus only
     * writes values, so these labels come from here alone and must be set before any result is
     * bound.
     */
    internal fun showPlaceholders() {
        with (binding) {
            wifiSignalStrengthStatusIcon.setImageResource(R.drawable.ic_exclamation)
            wifiSignalStrengthStatusIcon.setColorFilter(
                resources.getColor(
                    R.color.signal_strength_error_color,
                    theme
                )
            )
            wifiSignalStrengthStatusHeader.text = getString(R.string.value_placeholder)
            wifiSignalStrengthStatusDescription.text = ""
            routerMacAddressHeader.text = getString(R.string.signal_strength_router_mac_address)
            routerMacAddressValue.text = getString(R.string.value_placeholder)
            networkHeader.text = getString(R.string.signal_strength_network)
            networkValue.text = getString(R.string.value_placeholder)
            wifiSignalHeader.text = getString(R.string.signal_strength_rssi)
            wifiSignalValue.text = getString(R.string.value_placeholder)
            networkBandwidthHeader.text = getString(R.string.signal_strength_network_band)
            networkBandwidthValue.text = getString(R.string.value_placeholder)
            wifiSignalStrengthRssiExplanation.text = getString(R.string.signal_strength_rssi_explanation, getString(R.string.disclaimer))
        }
    }

    /**
     * Header and description are passed as resource ids and the four values as ready strings. The
     * header labels and view visibility are left unchanged.
     */
    internal fun showStatus(
        @DrawableRes icon: Int,
        @ColorRes iconTintColor: Int,
        @StringRes headerText: Int,
        @StringRes headerDesc: Int,
        wifiStatus: String,
        macAddress :String,
        ssid: String,
        networkBand: String
    ) {
        with(binding) {
            wifiSignalStrengthStatusIcon.setImageResource(icon)
            wifiSignalStrengthStatusIcon.setColorFilter(resources.getColor(iconTintColor, theme))
            wifiSignalStrengthStatusHeader.setText(headerText)
            wifiSignalStrengthStatusDescription.setText(headerDesc)
            routerMacAddressValue.text = macAddress
            networkValue.text = ssid
            wifiSignalValue.text = wifiStatus
            networkBandwidthValue.text = networkBand
        }
    }

    internal fun bindSignalStrength(lock: Lock, response: RemoteLockStatus) {

        // isConnected is not used we will rely on RSSI value to determine good vs fair

        when {
            // Offline is checked first, so a stale or default RSSI from an offline bridge is never
            // classified as fair or good.
            response.isBridgeOffline -> {
                // bridge offline
                showStatus(
                    R.drawable.ic_exclamation,
                    R.color.signal_strength_error_color,
                    R.string.signal_strength_no_connection,
                    R.string.signal_strength_no_connection_desc,
                    getString(R.string.signal_strength_no_bridge_connection),
                    getString(R.string.signal_strength_no_bridge_connection),
                    getString(R.string.signal_strength_no_bridge_connection),
                    getString(R.string.signal_strength_no_bridge_connection)
                )
            }
            // Reached only while the bridge is online. Any RSSI at or below the threshold picks
            // the fair style, for example -80 gives the fair header with "-80" in the signal
            // value.
            response.wifiRSSI <= RSSI_THRESHOLD -> {
                // bridge weak signal
                showStatus(
                    R.drawable.ic_exclamation,
                    R.color.signal_strength_fair_color,
                    R.string.signal_strength_fair_connection,
                    R.string.signal_strength_fair_desc,
                    getString(R.string.signal_strength_connected_rssi, response.wifiRSSI.toString()),
                    response.accessPointMacAddress,
                    response.networkSSID,
                    response.wifiBand,
                )
            }
            else -> {
                // bridge good signal
                showStatus(
                    R.drawable.ic_check,
                    R.color.signal_strength_good_color,
                    R.string.signal_strength_good_connection,
                    R.string.signal_strength_good_desc,
                    getString(R.string.signal_strength_good_rssi, response.wifiRSSI.toString()),
                    response.accessPointMacAddress,
                    response.networkSSID,
                    response.wifiBand
                )
            }
        }

        // Each row is compared with its model's default value, which stands for a missing reading.
        // This code only ever sets the rows to VISIBLE and never hides them, so a row shown after
        // one result stays shown after later results.
        val isMacAddressUnavailable = (response.accessPointMacAddress == RemoteLockStatus.DEFAULT_ACCESS_POINT_MAC_ADDRESS_VALUE)
        if (!isMacAddressUnavailable) {
            // we have the mac address, make these visible
            binding.routerMacAddressHeader.visibility = View.VISIBLE
            binding.routerMacAddressValue.visibility = View.VISIBLE
        }

        val isBandwidthUnavailable = (response.wifiBand == RemoteLockStatus.DEFAULT_WIFI_BANDWIDTH_VALUE)
        if (!isBandwidthUnavailable) {
            // we have the wifi bandwidth, make these visible
            binding.networkBandwidthHeader.visibility = View.VISIBLE
            binding.networkBandwidthValue.visibility = View.VISIBLE
        }
    }

    /**
     * Shows the same error icon, tint and value text as the offline branch, but with error header
     * strings. It does not touch row visibility.
     */
    internal fun showFetchError() {
        showStatus(R.drawable.ic_exclamation,
            R.color.signal_strength_error_color,
            R.string.signal_strength_error_header,
            R.string.signal_strength_error_desc,
            getString(R.string.signal_strength_no_bridge_connection),
            getString(R.string.signal_strength_no_bridge_connection),
            getString(R.string.signal_strength_no_bridge_connection),
            getString(R.string.signal_strength_no_bridge_connection)
        )
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)

        binding = ActivityWifiSignalStrengthBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.header.headerActionBar.visibility = View.VISIBLE
        binding.header.headerToolbar.setTitle("Signal Strength")
        binding.header.headerToolbar.setNavigationOnClickListener { finish() }

        // The id may be null when the extra is absent. It is passed to lockFromDB as it is.
        var lockID = intent.extras?.getString("com.brabefen.lock_extras_key")

        val lock = lockRepository.lockFromDB(lockID)

        if (lock  != null) {
            this.lock = lock
        }
        else {
            logger.debug("Started" + WifiSignalStrengthActivity::class.java.simpleName + " without lock")
            finish()
            return
        }
        // The bridge is read from the stored lock once here. It is not refreshed for the rest of
        // this screen's life.
        bridge = this.lock.bridge

        if (bridge == null) {
            logger.debug("Started" + WifiSignalStrengthActivity::class.java.simpleName + " without bridge")
            finish()
            return
        }

        // The view model is scoped to this activity, so the same instance is returned again after
        // a configuration change.
        val wifiSignalStrengthViewModel = ViewModelProviders.of(this).get(SignalStrengthViewModel::class.java)

        // init to all placeholders
        showPlaceholders()

        // forceRefresh asks for a new telemetry reading rather than a cached one, and shouldRetry
        // is off, so a single failure goes straight to the error state. Every emitted result
        // redraws the whole status through one of the two branches.
        wifiSignalStrengthViewModel.getSignalStrength(this.lock, Bridge.BridgeOperation.TELEMETRY, forceRefresh = true, shouldRetry = false).observe(
            this) {
               when (it) {
                is AuResult.Success -> {
                    val response = it.value
                    bindSignalStrength(this.lock, response)
                }
                is AuResult.Failure -> {
                    // The failure is only logged and shown. Nothing here retries, and the
                    // placeholders are replaced by the error values.
                    logger.error("Error Fetching RemoteLockStatus response due to $it")
                    showFetchError()
                }
            }

        }

        // The listener is attached only after both early returns, so it is set only when a lock
        // and a bridge were found.
        binding.wifiSignalStrengthTroubleshoot.setOnClickListener { troubleshoot() }
    }

    /**
     * The branded intent is started as returned, and nothing here checks whether an activity can
     * handle it.
     */
    internal fun troubleshoot() {
        val troubleShootRequest = brandedUrlCreator.getBrandedIntent(Urls.SMART_LOCK_WIFI_TROUBLESHOOT)
        startActivity(troubleShootRequest)
    }

}
