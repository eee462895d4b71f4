/*
 * Shows the introduction screen for a lock's Wi-Fi setup and lets the user begin, skip or quit
 * that step. The screen reads a capabilities input, a setup step type and a product image URL from
 * intent extras written by createIntent. The serial prefix and the step type pick one
 * WifiSetupPageEvents entry, whose factories build the page-view, exit-duration and click events.
 * Begin and skip each log their click, set their own result code and finish. The on-screen back
 * action logs a quit click and opens a confirmation dialog, and confirming it hands off to
 * SetupLockActivity.
 */
package com.brabefen.luna.ui.setup.lock.wifiSetup

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material.Surface
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.brabefen.luna.R
import com.brabefen.luna.analytics.common.Event
import com.brabefen.luna.analytics.common.TrackPage
import com.brabefen.luna.analytics.setup.DeviceSetupAnalytic
import com.brabefen.luna.analytics.setup.lock.wifisetup.WifiSetupPage1Events
import com.brabefen.luna.analytics.setup.lock.wifisetup.WifiSetupPage2Events
import com.brabefen.luna.analytics.setup.lock.wifisetup.WifiSetupPage3Events
import com.brabefen.luna.constants.DeviceCode
import com.brabefen.luna.dialog.QuitConfirmationAlertDialog
import com.brabefen.luna.framework.BaseActivity
import com.brabefen.luna.model.capability.CapabilitiesInput
import com.brabefen.luna.ui.common.DoubleButtonInformationScreen
import com.brabefen.luna.ui.common.ProductImage
import com.brabefen.luna.ui.setup.setupLock.SetupLockActivity
import com.brabefen.luna.ui.setup.setupSteps.SetupStepType
import com.brabefen.luna.utils.Compatibility
import com.pelnetro.design.theme.MainTheme

class LockSetupWifiIntroActivity : BaseActivity() {

    /**
     * Read lazily on first access, so the intent is already set by then. The value is null when
     * there are no extras or the key is absent. The literal key must stay equal to
     * CAPABILITIES_INPUT_EXTRA.
     */
    private val capabilitiesInput: CapabilitiesInput? by lazy {
        intent.extras?.let { extras ->
            Compatibility.getParcelableCompat(extras, "capabilities_input", CapabilitiesInput::class.java)
        }
    }

    companion object {
        private const val CAPABILITIES_INPUT_EXTRA = "capabilities_input"
        private const val SETUP_TYPE_EXTRA = "setup_type"
        private const val PRODUCT_IMAGE_URL_EXTRA = "product_image_url"

        /**
         * setupStepType is cast to Parcelable so the Parcelable putExtra overload is used,
         * matching the getParcelableCompat read in setupStepType. Passing a null capabilitiesInput
         * or productImageUrl simply gives a null extra.
         */
        fun createIntent(
            context: Context?,
            capabilitiesInput: CapabilitiesInput?,
            setupStepType: SetupStepType,
            productImageUrl: String?
        ): Intent = Intent(context, LockSetupWifiIntroActivity::class.java)
            .putExtra(CAPABILITIES_INPUT_EXTRA, capabilitiesInput)
            .putExtra(SETUP_TYPE_EXTRA, setupStepType as Parcelable)
            .putExtra(PRODUCT_IMAGE_URL_EXTRA, productImageUrl)
    }

    /**
     * Null when the extra is missing. In that case the screen uses the non-integrated texts and
     * image, and pageEvents can still resolve to WifiSetupPage2.
     */
    private val setupStepType: SetupStepType? by lazy {
        intent.extras?.let { extras ->
            Compatibility.getParcelableCompat(extras, SETUP_TYPE_EXTRA, SetupStepType::class.java)
        }
    }

    private val productImageUrl: String? by lazy {
        intent.extras?.getString(PRODUCT_IMAGE_URL_EXTRA)
    }

    /**
     * The branches are tested in order, so a matching serial prefix wins over the step type. For
     * example, a TERRAFORMA serial gives WifiSetupPage3 even for the integrated type. When no
     * prefix matches, any type other than IntegratedWifiSetupStepType (null included) gives
     * WifiSetupPage2. The integrated type gives null, and then this screen logs no analytics at
     * all.
     */
    private val pageEvents: WifiSetupPageEvents? by lazy {
        val serialNumber = capabilitiesInput?.serialNumber ?: ""
        when {
            serialNumber.startsWith(DeviceCode.SAHARA.value) || serialNumber.startsWith(DeviceCode.KALAHARI.value) -> {
                WifiSetupPageEvents.WifiSetupPage1
            }
            serialNumber.startsWith(DeviceCode.TERRAFORMA.value) -> {
                WifiSetupPageEvents.WifiSetupPage3
            }
            setupStepType != SetupStepType.IntegratedWifiSetupStepType -> {
                WifiSetupPageEvents.WifiSetupPage2
            }
            else -> {
                null
            }
        }
    }

    /**
     * Edge-to-edge drawing is enabled here. The safeDrawingPadding modifier on the screen below
     * keeps the content clear of the system bars.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)

        setupUI()
    }

    private fun setupUI() {
        // Computed once, outside composition. It selects the title, subtitle and default image,
        // but not the analytics set, which pageEvents decides.
        val integratedWiFiSetup = setupStepType == SetupStepType.IntegratedWifiSetupStepType
        setContent {
            val pageTitle =
                if (integratedWiFiSetup) stringResource(R.string.title_set_up_connection) else stringResource(R.string.title_set_up_wi_fi)
            val pageSubtitle =
                if (integratedWiFiSetup) stringResource(R.string.message_connect_lock_wifi) else stringResource(R.string.message_connect_wifi)
            val secondaryText = stringResource(R.string.button_skip)
            // Held with remember, so an open dialog survives recomposition. It does not survive
            // recreation of the activity, such as a rotation.
            var showQuitDialog by remember { mutableStateOf(false) }

            // The page-view event takes the resolved title string. Both values are null when
            // pageEvents is null, and TrackPage receives them as they are.
            val pageViewEvent = pageEvents?.pageViewEvent?.invoke(pageTitle)
            val pageExitEvent = pageEvents?.pageExitEvent
            TrackPage(pageViewEvent, pageExitEvent) {
                MainTheme {
                    Surface(modifier = Modifier.fillMaxSize()) {

                        // The button roles are crossed: the secondary button shows pageSubtitle
                        // and begins setup, while the primary button shows the skip label and
                        // skips. Each button's visible text is also passed on as the analytics
                        // button name.
                        DoubleButtonInformationScreen(
                            modifier = Modifier
                                .safeDrawingPadding(),
                            title = stringResource(R.string.label_set_up),
                            headerColumnItem = {
                                ProductImage(
                                    imageLink = productImageUrl,
                                    defaultImageId = if (integratedWiFiSetup) null else R.drawable.img_wifi_screen
                                )
                            },
                            contentTitle = pageTitle,
                            message =
                                if (capabilitiesInput?.serialNumber?.startsWith(DeviceCode.SAHARA.value) == true ||
                                    capabilitiesInput?.serialNumber?.startsWith(DeviceCode.KALAHARI.value) == true
                                ) {
                                    // Shown only for SAHARA or KALAHARI serial prefixes, the same
                                    // prefixes that select WifiSetupPage1. Every other device gets
                                    // no message.
                                    stringResource(R.string.message_ensure_wifi_is_set_up)
                                } else {
                                    null
                                },
                            true,
                            false,
                            secondaryButtonText = pageSubtitle,
                            primaryButtonText = secondaryText,
                            onSecondaryButtonClick = {
                                completeSetup(pageSubtitle)
                            },
                            onPrimaryButtonClick = {
                                skipSetup(secondaryText)
                            },
                            onNavigateBack = {
                                logQuitClick()
                                showQuitDialog = true
                            },
                        )

                        // The dialog stays composed while the flag is true. Cancel only clears the
                        // flag, and quit leaves the screen through onDismissSetup.
                        if (showQuitDialog) {
                            QuitConfirmationAlertDialog.Compose(
                                type = QuitConfirmationAlertDialog.Type.QuitDeviceSetupAfterRegistration,
                                onCancel = {
                                    showQuitDialog = false
                                },
                                onQuit = {
                                    onDismissSetup()
                                }
                            )
                        }
                    }
                }
            }

            // The empty handler consumes the system back gesture, so it neither finishes the
            // activity nor opens the dialog. Only onNavigateBack can start the quit flow.
            BackHandler { }
        }
    }

    /**
     * Logs the begin click only when pageEvents is non-null. It then returns RESULT_OK with
     * ACTIVITY_REQUEST_CODE set to 1 and finishes.
     */
    private fun completeSetup(buttonName: String) {
        pageEvents?.beginClickEvent?.let {
            DeviceSetupAnalytic.log(it(buttonName))
        }
        setResult(Activity.RESULT_OK, Intent().putExtra("ACTIVITY_REQUEST_CODE", 1))
        finish()
    }

    private fun onDismissSetup() {
        // Quitting does not set this screen's own result. It hands RESULT_QUIT_SETUP to SetupLockActivity's
        // helper, which also finishes this activity.
        SetupLockActivity.sendResultCodeAndFinish(this, SetupLockActivity.RESULT_QUIT_SETUP)
    }

    /**
     * Skipping returns result code -2, which is distinct from RESULT_OK (-1) and RESULT_CANCELED
     * (0), so the caller can tell a skip from a completion. It carries the same
     * ACTIVITY_REQUEST_CODE extra as completeSetup.
     */
    private fun skipSetup(buttonName: String) {
        pageEvents?.skipClickEvent?.let {
            DeviceSetupAnalytic.log(it(buttonName))
        }
        setResult(-2, Intent().putExtra("ACTIVITY_REQUEST_CODE", 1))
        finish()
    }

    /**
     * Logged before the dialog appears, so the event is recorded whether the user then quits or
     * cancels.
     */
    private fun logQuitClick() {
        pageEvents?.quitClickEvent?.let { DeviceSetupAnalytic.log(it) }
    }

    /**
     * Each entry bundles event factories for one analytics page. The page-view factory takes the
     * title, the exit factory takes a Double duration and the begin and skip factories take the
     * button label. The quit event is a fixed instance.
     */
    enum class WifiSetupPageEvents(
        val pageViewEvent: (String) -> Event.PageViewEvent,
        val pageExitEvent: (Double) -> Event.DurationEvent,
        val beginClickEvent: (String) -> Event.ClickEvent,
        val skipClickEvent: (String) -> Event.ClickEvent,
        val quitClickEvent: Event.ClickEvent,
    ) {
        /**
         * Selected for SAHARA or KALAHARI serial prefixes.
         */
        WifiSetupPage1(
            pageViewEvent = { WifiSetupPage1Events.PageView(it) },
            pageExitEvent = { WifiSetupPage1Events.PageDuration(it) },
            beginClickEvent = { WifiSetupPage1Events.BeginSetupClick(it) },
            skipClickEvent = { WifiSetupPage1Events.SkipClick(it) },
            quitClickEvent = WifiSetupPage1Events.QuitClick,
        ),
        /**
         * Selected when no serial prefix matches and the step type is not integrated.
         */
        WifiSetupPage2(
            pageViewEvent = { WifiSetupPage2Events.PageView(it) },
            pageExitEvent = { WifiSetupPage2Events.PageDuration(it) },
            beginClickEvent = { WifiSetupPage2Events.BeginSetupClick(it) },
            skipClickEvent = { WifiSetupPage2Events.SkipClick(it) },
            quitClickEvent = WifiSetupPage2Events.QuitClick,
        ),
        /**
         * Selected for TERRAFORMA serial prefixes, whatever the step type.
         */
        WifiSetupPage3(
            pageViewEvent = { WifiSetupPage3Events.PageView(it) },
            pageExitEvent = { WifiSetupPage3Events.PageDuration(it) },
            beginClickEvent = { WifiSetupPage3Events.BeginSetupClick(it) },
            skipClickEvent = { WifiSetupPage3Events.SkipClick(it) },
            quitClickEvent = WifiSetupPage3Events.QuitClick,
        ),
    }

}
