/*
 * Shows a web page from an intent URL inside a WebView, with intent options for the header, a load
 * progress bar and screenshot blocking. createIntent writes the URL and three flags as extras, and
 * onCreate reads the same keys back, so both must change together. While browsing, the page client
 * finishes the activity when a finished URL contains an auto-close entry, and it sends links off
 * the vendor host to other apps. Back presses, from the system or the header button, go through
 * onPerformBackPress, which checks the current WebView URL against the no-prompt list before
 * deciding whether to show the exit dialog.
 */
package com.brabefen.luna.ui.premium

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import com.brabefen.luna.R
import com.brabefen.luna.databinding.ActivityPremiumWebviewBinding
import com.brabefen.luna.framework.BaseActivity
import com.brabefen.luna.utils.BrabeFenUtils
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import org.slf4j.LoggerFactory

class PremiumWebviewActivity : BaseActivity() {

    companion object {
        private val LOG = LoggerFactory.getLogger(PremiumWebviewActivity::class.java)
        /**
         * Matched by substring through isExitUrl, so any URL that contains one of these anywhere,
         * query included, skips the exit dialog on back press.
         */
        val NO_PROMPT_EXIT_URLS = arrayOf("order-confirmation", "cancel-confirmation", "change-plan-confirmation", "change-payment-confirmation", "error")
        /**
         * Checked in onPageFinished, where a finished load whose URL contains one of these closes
         * the activity.
         */
        val AUTO_CLOSE_EXIT_URLS = arrayOf("exit-web-view", "installation-complete.html")

        fun isExitUrl(url: String?, exitUrls: Array<String>): Boolean {
            if (url == null) {
                return false
            }
            LOG.debug("checking URL:for exitUrl")
            exitUrls.forEach {
                if (url.contains(it)) {
                    return true
                }
            }
            return false
        }

        @JvmStatic
        /**
         * The alarm's pages call this with other flags (the network page: [includeAuth], [presentAsModal],
         * [showCtaButton]; the device test: [fromPremiumSetup], [isAlarm], [addHouseId]); the page reads none of them.
         */
        fun createIntent(
            ctx: Context, url: String, hideHeaderActivity: Boolean = false, hideLoadProgress: Boolean = true, preventScreenshot: Boolean = true,
            includeAuth: Boolean = false, presentAsModal: Boolean = false, showCtaButton: Boolean = false,
            fromPremiumSetup: Boolean = false, isAlarm: Boolean = false, addHouseId: Boolean = false,
        ): Intent = Intent(ctx, PremiumWebviewActivity::class.java)
                .putExtra("com.brabefen.luna.url", url)
                .putExtra("chide_header_activity", hideHeaderActivity)
                .putExtra("no_load_progress", hideLoadProgress)
                .putExtra("set_flag_secure", preventScreenshot)
    }

    /**
     * Set in onCreate before the URL check, so it is initialised even when the activity finishes
     * straight away.
     */
    private lateinit var binding: ActivityPremiumWebviewBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Inflated ahead of the early return so later uses of binding, such as onPerformBackPress,
        // never meet an uninitialised lateinit.
        binding = ActivityPremiumWebviewBinding.inflate(layoutInflater)

        val extras = intent.extras
        val url = extras?.getString("com.brabefen.luna.url")

        if (extras == null || url.isNullOrBlank()) {
            LOG.error("no URL!?")
            finish()
            return
        }

        // Missing keys read as false. createIntent always writes all three, and by default it
        // hides load progress and blocks screenshots.
        val hideHeaderActivity = extras.getBoolean("chide_header_activity")
        val noProgressSpinner = extras.getBoolean("no_load_progress")
        val preventScreenshot = extras.getBoolean("set_flag_secure")

        // FLAG_SECURE keeps the window's content out of screenshots and non-secure displays.
        if (preventScreenshot) {
            window.addFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE)
        }

        if (hideHeaderActivity) {
            binding.headerActivity.headerActivityComponent.visibility = View.GONE
        }

        binding.premiumWebview.setLayerType(View.LAYER_TYPE_HARDWARE, null)

        binding.headerActivity.headerActionBarTitle.setText(R.string.premium_wording)

        // The chrome client that drives the progress bar is installed only when the bar is shown,
        // so a hidden bar never receives updates.
        if (noProgressSpinner) {
            binding.premiumProgressbar.visibility = View.GONE
        } else {
            binding.premiumWebview.webChromeClient = ProgressWebChromeClient()
        }

        binding.premiumWebview.webViewClient = PageWebViewClient()

        binding.premiumWebview.settings.apply {
            layoutAlgorithm = WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING
            builtInZoomControls = true
            useWideViewPort = true
            displayZoomControls = false

            javaScriptEnabled = true
            allowFileAccess = false

        }

        // Passing true also drops cached files on disk, so the page is fetched fresh. The WebView
        // cache is per application, so this clears it for every WebView in the app.
        binding.premiumWebview.clearCache(true)
        binding.premiumWebview.loadUrl(url)
        binding.headerActivity.headerBackButtonRipple.setOnClickListener(this::onHeaderBackClick)

        // The content view is set last, after the WebView is configured and already loading.
        setContentView(binding.root)
    }

    override fun onPerformBackPress() {
        // The dialog is skipped when the current page is a no-prompt URL or when the header was
        // hidden, read from the same extra as in onCreate. A null WebView URL never matches, so in
        // that case the dialog appears.
        if (!isExitUrl(binding.premiumWebview.url, NO_PROMPT_EXIT_URLS) && intent.extras?.getBoolean("chide_header_activity") != true) {
            MaterialDialog.Builder(this)
                    .title(R.string.exit_dialog_title)
                    .content(R.string.exit_dialog_message)
                    .positiveText(R.string.action_yes)
                    .negativeText(R.string.action_no)
                    .onAny { dialog, which -> onExitDialogAction(dialog, which) }
                    .show()
        } else {
            super.onPerformBackPress()
        }
    }

    private fun onHeaderBackClick(view: View) {
        onPerformBackPress()
    }

    private fun onExitDialogAction(dialog: MaterialDialog, which: DialogAction) {
        if (which == DialogAction.NEGATIVE) {
            super.onPerformBackPress()
        }
    }

    /**
     * Progress runs from 0 to 100 for each load, so a later load reporting below 100 makes the bar
     * visible again after it was animated out.
     */
    inner class ProgressWebChromeClient : WebChromeClient() {

        override fun onProgressChanged(view: WebView, progress: Int) {
            LOG.debug("Webview progress {}", progress)
            if (progress == 100) {
                BrabeFenUtils.animateOut(binding.premiumProgressbar)
            } else {
                binding.premiumProgressbar.visibility = View.VISIBLE
                binding.premiumProgressbar.progress = progress
            }
        }
    }

    @Suppress(names = ["OverridingDeprecatedMember"])
    inner class PageWebViewClient : WebViewClient() {

        override fun onPageFinished(view: WebView, url: String) {
            LOG.debug("finished loading: URL")

            // For example, finishing a load of ".../installation-complete.html" closes the
            // activity, and super is still called afterwards.
            if (isExitUrl(url, AUTO_CLOSE_EXIT_URLS)) {
                LOG.debug("found an auto-close URL! finishing this activity!")
                finish()
            }

            super.onPageFinished(view, url)
        }

        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            val host: String? = request.url.host
            // links to the own site stay in the webview, all others open externally
            return if (host != null && (host.equals("vendor-portal.example", ignoreCase = true) || host.endsWith(".vendor-portal.example", ignoreCase = true))) {
                // The base WebViewClient returns false here, which lets the WebView load the
                // request itself.
                super.shouldOverrideUrlLoading(view, request)
            } else {
                val intent = Intent(Intent.ACTION_VIEW, request.url)
                view.context.startActivity(intent)
                // Returning true stops the WebView from loading the URL, since the started intent
                // handles it instead.
                true
            }
        }
    }
}
