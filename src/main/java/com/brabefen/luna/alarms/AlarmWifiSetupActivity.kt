/*
 * Reads an alarm hub and display options from the extras that createIntent puts in, and lets the
 * user type a network name and password. On send it opens a Bluetooth link to the hub, writes the
 * credentials and closes the link. The Compose state fields sending and failed drive the send
 * button's spinner, its enabled state and the failure line. A successful send sets RESULT_SENT and
 * finishes. A failed one keeps the screen open with the error shown, so the user can send again.
 */
package com.brabefen.luna.alarms

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.material.TextField
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.lifecycleScope
import com.brabefen.luna.R
import com.brabefen.luna.alarms.model.AlarmHub
import com.brabefen.luna.ui.common.ProductImage
import com.pelnetro.design.composables.PelneTroTopBar
import com.pelnetro.design.composables.button.PelneTroPrimaryButton
import com.pelnetro.design.composables.button.PelneTroSecondaryButton
import com.pelnetro.design.theme.MainTheme
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import org.slf4j.LoggerFactory

/**
 * Gives the alarm hub a home Wi-Fi network over its Bluetooth link. Sent, the screen ends with result
 * 200 (the hub goes on to join the network); leaving a setup ends it with 100.
 */
class AlarmWifiSetupActivity : AppCompatActivity() {

    /**
     * This is read on first use, when sendNetwork first touches bleManager, not in onCreate. So a
     * missing hub extra throws only at the first send. Android 13 and later use the typed lookup,
     * and older versions use the untyped one.
     */
    private val alarmHub: AlarmHub by lazy {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra(ALARM_HUB_EXTRA, AlarmHub::class.java)
        } else {
            intent.getParcelableExtra(ALARM_HUB_EXTRA)
        } ?: error("No alarm hub provided")
    }

    /**
     * There is one manager per activity, made on the first send and reused by every retry.
     */
    private val bleManager by lazy { AlarmBleManager(alarmHub.serial) }

    /**
     * These are Compose state, so changing them from the send coroutine redraws the content set in
     * onCreate.
     */
    private var sending by mutableStateOf(false)
    private var failed by mutableStateOf(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val isSetup = intent.getBooleanExtra(IS_SETUP_EXTRA, false)
        val isWifiActive = intent.getBooleanExtra(IS_WIFI_ACTIVE_EXTRA, false)
        val canLeaveSetup = intent.getBooleanExtra(CAN_LEAVE_SETUP_EXTRA, false)
        setContent {
            MainTheme {
                var ssid by remember { mutableStateOf("") }
                var password by remember { mutableStateOf("") }
                Column(Modifier.fillMaxSize()) {
                    // The internet title shows during setup or while Wi-Fi is off. For example,
                    // isSetup false and isWifiActive true gives the Wi-Fi settings title.
                    PelneTroTopBar(title = stringResource(if (isSetup || !isWifiActive) R.string.connect_to_internet else R.string.wifiSettings))
                    ProductImage(imageUrl = intent.getStringExtra(IMAGE_URL_EXTRA).orEmpty())
                    Column(Modifier.weight(1f).padding(16.dp)) {
                        TextField(value = ssid, onValueChange = { ssid = it }, modifier = Modifier.fillMaxWidth(),
                            label = { Text(stringResource(R.string.alarm_wifi_network_name)) })
                        TextField(value = password, onValueChange = { password = it }, modifier = Modifier.fillMaxWidth(),
                            label = { Text(stringResource(R.string.wifiPassword)) }, visualTransformation = PasswordVisualTransformation())
                        if (failed) Text(stringResource(R.string.lbl_wifi_setup_failed_title))
                    }
                    // Disabled while a send runs, so two sends cannot overlap. An empty password
                    // is allowed; only the name must be filled.
                    PelneTroPrimaryButton(text = stringResource(R.string.alarm_wifi_send), isLoading = sending,
                        enabled = ssid.isNotEmpty() && !sending, onClick = { sendNetwork(ssid, password) })
                    if (canLeaveSetup) {
                        PelneTroSecondaryButton(text = stringResource(R.string.finish), onClick = {
                            setResult(RESULT_SETUP_LEFT)
                            finish()
                        })
                    }
                }
            }
        }
    }

    private fun sendNetwork(ssid: String, password: String) {
        sending = true
        // Clears an earlier failure so the error line hides while the retry runs.
        failed = false
        lifecycleScope.launch {
            val sent = try {
                // Waits at most 30 seconds for the first value of the connection flow. A timeout
                // yields null, and the == true check turns both null and false into not connected.
                val connected = withTimeoutOrNull(CONNECT_TIMEOUT_MILLIS) { bleManager.openBleConnection().first() } == true
                // The && skips the credentials write when the link never came up. A thrown error
                // is logged and counted as not sent.
                connected && runCatching { bleManager.sendNetworkCredentials(ssid, password) }
                    .onFailure { logger.error("The hub refused the Wi-Fi network", it) }.isSuccess
            } finally {
                // Runs on success, failure and timeout alike, so the link is closed after every
                // attempt, whichever way it ended.
                bleManager.closeBleConnection()
            }
            sending = false
            if (sent) {
                setResult(RESULT_SENT)
                finish()
            } else {
                failed = true
            }
        }
    }

    companion object {
        private val logger = LoggerFactory.getLogger(AlarmWifiSetupActivity::class.java)
        private const val ALARM_HUB_EXTRA = "ALARM_HUB_EXTRA"
        private const val IMAGE_URL_EXTRA = "IMAGE_URL_EXTRA"
        private const val IS_SETUP_EXTRA = "IS_SETUP_EXTRA"
        private const val IS_WIFI_ACTIVE_EXTRA = "IS_WIFI_ACTIVE_EXTRA"
        private const val CAN_LEAVE_SETUP_EXTRA = "CAN_LEAVE_SETUP_EXTRA"
        private const val CONNECT_TIMEOUT_MILLIS = 30_000L
        const val RESULT_SETUP_LEFT = 100
        const val RESULT_SENT = 200

        fun createIntent(
            context: Context,
            alarmHub: AlarmHub,
            imageUrl: String,
            isSetup: Boolean,
            isWifiActive: Boolean,
            canLeaveSetup: Boolean,
        ): Intent = Intent(context, AlarmWifiSetupActivity::class.java)
            .putExtra(ALARM_HUB_EXTRA, alarmHub)
            .putExtra(IMAGE_URL_EXTRA, imageUrl)
            .putExtra(IS_SETUP_EXTRA, isSetup)
            .putExtra(IS_WIFI_ACTIVE_EXTRA, isWifiActive)
            .putExtra(CAN_LEAVE_SETUP_EXTRA, canLeaveSetup)
    }
}
