/*
 * Robolectric tests of the subscription web page activity. One test builds the activity from
 * createIntent with a URL, then checks the WebView's loaded address and the window's secure flag.
 * It then feeds page-finished events to the WebView's client to see which address ends the
 * activity. The other test starts the activity with no URL extra and expects it to finish during
 * setup.
 */
package com.brabefen.luna.ui.premium

import android.content.Intent
import android.view.WindowManager
import android.webkit.WebView
import androidx.test.core.app.ApplicationProvider
import com.brabefen.luna.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The monitoring-subscription page: opened by URL, closed by the page's exit addresses. */
@RunWith(RobolectricTestRunner::class)
class PremiumWebviewActivityTest {

    private val url = "https://portal.example.invalid/subscribe"

    @Test
    fun loadsThePageSecurelyAndClosesOnAnExitPage() {
        val intent = PremiumWebviewActivity.createIntent(ApplicationProvider.getApplicationContext(), url, hideHeaderActivity = false)
        val activity = Robolectric.buildActivity(PremiumWebviewActivity::class.java, intent).setup().get()
        val webView = activity.findViewById<WebView>(R.id.premium_webview)
        assertEquals(url, shadowOf(webView).lastLoadedUrl)
        // FLAG_SECURE keeps the page out of screenshots and screen recordings; the check masks
        // that one bit.
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)

        // Calling the client directly plays the part of navigation: an order-confirmation page
        // leaves the activity open, while an address ending in exit-web-view finishes it.
        shadowOf(webView).webViewClient.onPageFinished(webView, "$url/order-confirmation")
        assertFalse(activity.isFinishing)
        shadowOf(webView).webViewClient.onPageFinished(webView, "$url/exit-web-view")
        assertTrue(activity.isFinishing)
    }

    @Test
    fun closesAtOnceWithoutAnAddress() {
        // A plain Intent carries no URL extra, so the activity finishes during setup.
        val intent = Intent(ApplicationProvider.getApplicationContext(), PremiumWebviewActivity::class.java)
        val activity = Robolectric.buildActivity(PremiumWebviewActivity::class.java, intent).setup().get()
        assertTrue(activity.isFinishing)
    }
}
