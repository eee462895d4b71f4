/*
 * Checks that ReSkinnedWebViewActivity loads the URL given to createIntent in its web view, with
 * JavaScript on and file access off. findWebView searches the window's views depth first for the
 * first WebView.
 */
package com.brabefen.luna.ui.common

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ReSkinnedWebViewActivityTest {

    /**
     * Returns the view itself if it is a WebView, else the first match among its children in child
     * order, else null.
     */
    private fun View.findWebView(): WebView? = this as? WebView
        ?: (this as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { group.getChildAt(it).findWebView() } }

    @Test
    fun loadsTheGivenPageWithScriptsAndNoFileAccess() {
        val url = "https://help.example.invalid/handbook"
        val intent = ReSkinnedWebViewActivity.createIntent(ApplicationProvider.getApplicationContext(), url, title = "Handbook")
        val activity = Robolectric.buildActivity(ReSkinnedWebViewActivity::class.java, intent).setup().get()
        val webView = activity.window.decorView.findWebView()!!
        // The shadow records the last URL the web view was asked to load.
        assertEquals(url, shadowOf(webView).lastLoadedUrl)
        assertEquals(true, webView.settings.javaScriptEnabled)
        assertEquals(false, webView.settings.allowFileAccess)
    }
}
