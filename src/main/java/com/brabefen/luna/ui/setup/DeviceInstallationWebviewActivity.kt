/*
 * There are two entry paths. An intent with a URL shows that page directly. Otherwise the device
 * ids from the intent go to DeviceResourceViewModel, whose LiveData result is observed; guideUrl
 * picks the address for the instructions type, and WebViewScreen shows it in Compose. The view
 * model is built through its Hilt factory from the same three ids, and closing the page sets
 * RESULT_OK before finishing.
 */
package com.brabefen.luna.ui.setup

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Parcelable
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import com.brabefen.luna.model.deviceResourceModel.DeviceResourceViewModel
import com.brabefen.luna.model.deviceResourceModel.DeviceResourceViewModelFactory
import com.brabefen.luna.model.deviceResourceModel.DeviceWebUrlsModel
import com.brabefen.luna.ui.common.WebViewScreen
import com.brabefen.luna.utils.Compatibility
import com.brabefen.luna.utils.InstallInstructionsType
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import dagger.hilt.android.AndroidEntryPoint
import dagger.hilt.android.lifecycle.withCreationCallback
import org.slf4j.LoggerFactory

/**
 * Shows a device's installation guide as a web page: the guide URL of the given instructions type,
 * from the device's resources (looked up by universal device id, serial number or host hardware id).
 * Closing the page finishes with RESULT_OK; a device without such a guide finishes with RESULT_CANCELED.
 */
@AndroidEntryPoint
class DeviceInstallationWebviewActivity : ComponentActivity() {

    /**
     * The extras are read lazily, once the intent is available; each id is null when the activity
     * was started with the URL intent.
     */
    private val universalDeviceId by lazy { intent.getStringExtra(EXTRA_UDID) }
    private val serialNumber by lazy { intent.getStringExtra(EXTRA_SERIAL_NUMBER) }
    private val hostHardwareId by lazy { intent.getStringExtra(EXTRA_HOST_HARDWARE_ID) }

    /**
     * by viewModels is lazy, so on the URL path the view model and its factory are never created.
     */
    private val viewModel: DeviceResourceViewModel by viewModels(extrasProducer = {
        defaultViewModelCreationExtras.withCreationCallback<DeviceResourceViewModelFactory> { factory ->
            factory.create(universalDeviceId, serialNumber, hostHardwareId)
        }
    })

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A guide given by its address (the bridge setup's links) is shown as it is.
        intent.getStringExtra(EXTRA_URL)?.let { url ->
            showGuide(url)
            // Returning here means the device lookup is never started.
            return
        }
        // A missing type falls back to the unrecognized-device case, which shows learnMoreUrl.
        val type = Compatibility.getParcelableCompat(intent, EXTRA_INSTALL_INSTRUCTIONS_TYPE, InstallInstructionsType::class.java)
            ?: InstallInstructionsType.UnrecognizedDeviceInstallInstructions
        // The observer runs for each result the LiveData gives while the activity is started. Any
        // result that is not a Success, or a Success with no address for the type, ends the
        // activity with RESULT_CANCELED.
        viewModel.getResourceByUDIDorSerialNumberorHHID(universalDeviceId, serialNumber, hostHardwareId).observe(this) { result ->
            val url = (result as? ViewModelResult.Success)?.value?.webUrlsModel?.let { guideUrl(it, type) }
            if (url.isNullOrBlank()) {
                logger.error("No installation guide for {}", type)
                setResult(Activity.RESULT_CANCELED)
                finish()
            } else {
                showGuide(url)
            }
        }
    }

    private fun showGuide(url: String) {
        // Each call replaces the whole Compose content with a new web page.
        setContent {
            WebViewScreen(
                url = url,
                title = "",
                showBackIcon = true,
                showCloseIcon = false,
                statusBarColor = Color.WHITE,
                onClose = {
                    setResult(Activity.RESULT_OK)
                    finish()
                },
            )
        }
    }

    private fun guideUrl(urls: DeviceWebUrlsModel, type: InstallInstructionsType): String? = when (type) {
        // Lock guide: with a host hardware id the host lock guide comes first, otherwise the plain
        // lock guide does, and each order falls back to the other URL. For example, with a host
        // id, no host URL and a lock URL "u", the result is "u".
        InstallInstructionsType.LockInstallInstructions ->
            if (hostHardwareId != null) urls.hostLockInstallationGuideUrl ?: urls.lockInstallationGuideUrl
            else urls.lockInstallationGuideUrl ?: urls.hostLockInstallationGuideUrl
        // Both module kinds share the single module installation guide URL.
        InstallInstructionsType.UnityModuleInstallInstructions,
        InstallInstructionsType.MatrixModuleInstallInstructions -> urls.lockModuleInstallationGuideUrl
        InstallInstructionsType.UnityModuleRegistrationInstructions,
        InstallInstructionsType.UnityModuleRegistrationConfirmation -> urls.lockModuleRegistrationGuideUrl
        InstallInstructionsType.DoorSenseInstallInstructions -> urls.doorSenseInstallationGuideUrl
        InstallInstructionsType.DpsTiltInstallInstructions -> urls.dpsInstallationGuideUrlTilt
        InstallInstructionsType.DpsMagnetInstallInstructions -> urls.dpsInstallationGuideUrlMagnet
        // For unrecognized devices, the generic learn-more page is the guide.
        InstallInstructionsType.UnrecognizedDeviceInstallInstructions -> urls.learnMoreUrl
    }

    companion object {
        private val logger = LoggerFactory.getLogger(DeviceInstallationWebviewActivity::class.java)
        /**
         * These are the keys the two createIntent overloads write and onCreate reads.
         */
        private const val EXTRA_UDID = "udId"
        private const val EXTRA_SERIAL_NUMBER = "serialNumber"
        private const val EXTRA_HOST_HARDWARE_ID = "hostHardwareId"
        private const val EXTRA_PAGE_NUMBER = "instructionPageNumber"
        private const val EXTRA_INSTALL_INSTRUCTIONS_TYPE = "installInstructionsType"
        private const val EXTRA_URL = "url"

        /** A guide page given by its address ([instructionPageNumber]: which page of the setup it belongs to). */
        @JvmStatic
        fun createIntent(appContext: Context, url: String, instructionPageNumber: Int): Intent =
            Intent(appContext, DeviceInstallationWebviewActivity::class.java)
                .putExtra(EXTRA_URL, url)
                .putExtra(EXTRA_PAGE_NUMBER, instructionPageNumber)

        /**
         * The second and fourth arguments are the device's universal device id and host hardware id
         * (callers pass them positionally; DoorSenseInstallSpan names them webAppURL and flowName).
         */
        @JvmStatic
        fun createIntent(
            appContext: Context,
            webAppURL: String?,
            serialNumber: String?,
            flowName: String?,
            instructionPageNumber: Int,
            installInstructionsType: InstallInstructionsType
        ): Intent = Intent(appContext, DeviceInstallationWebviewActivity::class.java)
            .putExtra(EXTRA_UDID, webAppURL)
            .putExtra(EXTRA_SERIAL_NUMBER, serialNumber)
            .putExtra(EXTRA_HOST_HARDWARE_ID, flowName)
            .putExtra(EXTRA_PAGE_NUMBER, instructionPageNumber)
            .putExtra(EXTRA_INSTALL_INSTRUCTIONS_TYPE, installInstructionsType as Parcelable)
    }
}
