/*
 * Opens a web page in its own activity. createIntent stores the URL, title and two flags as
 * extras, and onCreate reads them back under the same keys, with the same defaults, to set up the
 * screen.
 */
package com.brabefen.luna.ui.common

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

/**
 * Shows a web page full screen under the design top bar: a back arrow while [EXTRA_SHOW_HEADER] is set, and a
 * close mark for the lock handbook.
 */
class ReSkinnedWebViewActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing URL extra becomes an empty string, not null.
        val url = intent.getStringExtra(EXTRA_URL).orEmpty()
        setContent {
            // A missing showHeader extra shows the back arrow, and a missing handbook extra hides
            // the close mark. Closing finishes the activity.
            WebViewScreen(
                url = url,
                title = intent.getStringExtra(EXTRA_TITLE).orEmpty(),
                showBackIcon = intent.getBooleanExtra(EXTRA_SHOW_HEADER, true),
                showCloseIcon = intent.getBooleanExtra(EXTRA_HR_LOCK_HANDBOOK, false),
                statusBarColor = Color.WHITE,
                onClose = ::finish,
            )
        }
    }

    /**
     * These keys are shared by createIntent and onCreate; changing one side alone leaves the
     * screen reading its defaults.
     */
    companion object {
        private const val EXTRA_URL = "url"
        private const val EXTRA_TITLE = "title"
        private const val EXTRA_HR_LOCK_HANDBOOK = "isHRLockHandbook"
        private const val EXTRA_SHOW_HEADER = "showHeader"

        /**
         * These annotations let Java call this as a static method with the trailing arguments left
         * out.
         */
        @JvmStatic
        @JvmOverloads
        fun createIntent(
            context: Context,
            url: String,
            title: String = "",
            isHRLockHandbook: Boolean = false,
            showHeader: Boolean = true,
        ): Intent = Intent(context, ReSkinnedWebViewActivity::class.java)
            .putExtra(EXTRA_URL, url)
            .putExtra(EXTRA_TITLE, title)
            .putExtra(EXTRA_HR_LOCK_HANDBOOK, isHRLockHandbook)
            .putExtra(EXTRA_SHOW_HEADER, showHeader)
    }
}
