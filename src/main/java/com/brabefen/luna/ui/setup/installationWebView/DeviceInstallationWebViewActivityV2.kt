/*
 * Reads the address, the title flag and the optional dialog from the extras written by
 * createIntent, then composes a web page screen with a back icon and no close icon. Leaving the
 * page without a dialog finishes at once with RESULT_CANCELED. With a dialog, it sets dialogShown
 * instead, and that change redraws the content to show the alert.
 */
package com.brabefen.luna.ui.setup.installationWebView

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.res.stringResource
import com.brabefen.luna.R
import com.brabefen.luna.ui.common.WebViewScreen
import com.brabefen.luna.utils.Compatibility
import com.pelnetro.design.composables.alerts.PelneTroAlert

/**
 * Shows an installation guide (a web page) by its address. Leaving the page asks first with the given dialog: its
 * primary button (when it is to) finishes with RESULT_OK, its secondary one (when it is to) with RESULT_CANCELED;
 * otherwise a button only closes the dialog.
 */
class DeviceInstallationWebViewActivityV2 : ComponentActivity() {

    /**
     * Compose state read inside setContent, so setting it shows or hides the alert; as a plain
     * field, it starts false again when the activity is recreated.
     */
    private val dialogShown = mutableStateOf(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing address is passed on as an empty string.
        val url = intent.getStringExtra(EXTRA_URL).orEmpty()
        val showTitle = intent.getBooleanExtra(EXTRA_SHOW_TITLE, false)
        val dialog = Compatibility.getParcelableCompat(intent, EXTRA_DIALOG, InstallationDialogData::class.java)
        setContent {
            // Without shouldShowTitle, the title is an empty string.
            WebViewScreen(
                url = url,
                title = if (showTitle) stringResource(R.string.generic_installation_guide) else "",
                showBackIcon = true,
                showCloseIcon = false,
                statusBarColor = Color.WHITE,
                onClose = { if (dialog == null) finishWith(Activity.RESULT_CANCELED) else dialogShown.value = true },
            )
            // The alert exists only while a dialog was passed and dialogShown is true. Every
            // button and a dismiss set it back to false, and a button without its finish flag
            // leaves the user on the page.
            if (dialog != null && dialogShown.value) {
                PelneTroAlert(
                    title = stringResource(dialog.title),
                    text = stringResource(dialog.content),
                    primaryText = stringResource(dialog.primaryText),
                    secondaryText = stringResource(dialog.secondaryText),
                    onPrimaryClick = {
                        dialogShown.value = false
                        if (dialog.finishActivityWithPrimaryButton) finishWith(Activity.RESULT_OK)
                    },
                    onSecondaryClick = {
                        dialogShown.value = false
                        if (dialog.finishActivityWithSecondButton) finishWith(Activity.RESULT_CANCELED)
                    },
                    onDismiss = { dialogShown.value = false },
                )
            }
        }
    }

    /**
     * Sets the result before finishing so the caller receives it.
     */
    private fun finishWith(resultCode: Int) {
        setResult(resultCode)
        finish()
    }

    companion object {
        private const val EXTRA_URL = "installationGuideUrl"
        private const val EXTRA_SHOW_TITLE = "shouldShowTitle"
        private const val EXTRA_DIALOG = "installationDialogData"

        /**
         * Writes the extras under the keys onCreate reads, so callers need not know them.
         */
        @JvmStatic
        fun createIntent(
            context: Context,
            fingerprintInstallationGuideUrl: String,
            shouldShowTitle: Boolean,
            installationDialogData: InstallationDialogData?,
        ): Intent = Intent(context, DeviceInstallationWebViewActivityV2::class.java)
            .putExtra(EXTRA_URL, fingerprintInstallationGuideUrl)
            .putExtra(EXTRA_SHOW_TITLE, shouldShowTitle)
            .putExtra(EXTRA_DIALOG, installationDialogData)
    }
}
