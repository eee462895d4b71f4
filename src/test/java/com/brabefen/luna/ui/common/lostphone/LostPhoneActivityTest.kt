/*
 * For each LostPhoneScenario, the test creates LostPhoneActivity from its own createIntent. It
 * then checks that the web view's last loaded URL is the branded form of that scenario's Urls
 * entry. The activity is only created at first, so its view model can be marked finished before
 * start and resume. webView then searches the window for the WebView.
 */
package com.brabefen.luna.ui.common.lostphone

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.brabefen.luna.constants.Urls
import com.brabefen.luna.ui.common.lostphone.LostPhoneActivity.Companion.LostPhoneScenario
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The lost-phone and account pages open in the screen's web view, as createIntent starts them. */
@RunWith(RobolectricTestRunner::class)
class LostPhoneActivityTest {

    @Test
    fun eachScenarioLoadsItsBrandedPage() {
        // Pairs each scenario with the page it must open.
        for ((scenario, url) in listOf(LostPhoneScenario.LOST_PHONE to Urls.LOST_PHONE, LostPhoneScenario.ACCOUNT_MANAGEMENT to Urls.MANAGE_ACCOUNT)) {
            val intent = LostPhoneActivity.createIntent(ApplicationProvider.getApplicationContext(), scenario)
            // The page counts as finished before the first frame, so the endless loading spinner never composes.
            val controller = Robolectric.buildActivity(LostPhoneActivity::class.java, intent).create()
            // ViewModelProvider on the created activity returns the same activity-scoped view
            // model the screen itself uses.
            ViewModelProvider(controller.get())[LostPhoneViewModel::class.java].onPageFinished()
            val activity = controller.start().resume().visible().get()
            val web = webView(activity.window.decorView)!!
            // The expected URL comes from the activity's own brandedUrlCreator, so the test does
            // not fix how branding is applied.
            assertEquals(activity.brandedUrlCreator.getBrandedUri(url).toString(), shadowOf(web).lastLoadedUrl)
        }
    }

    /**
     * Depth-first search of the view tree in which the first WebView found wins, and null means
     * none.
     */
    private fun webView(view: View): WebView? = when (view) {
        is WebView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { webView(view.getChildAt(it)) }
        else -> null
    }
}
