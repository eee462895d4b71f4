package com.brabefen.luna.system.proxy

import android.content.Intent
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.brabefen.luna.Luna
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class DeepLinkProxyActivityTest {

    @Test
    fun aLinkNoHandlerTakesOpensTheStartScreenAndTheProxyCloses() {
        val app = ApplicationProvider.getApplicationContext<Luna>()
        // As Android resolves a tapped link: the VIEW intent goes to the activity that filters it.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("luna://unknown/path")).setPackage(app.packageName)
        val target = app.packageManager.queryIntentActivities(link, 0).single().activityInfo.name
        assertEquals(DeepLinkProxyActivity::class.java.name, target)

        val proxy = Robolectric.buildActivity(DeepLinkProxyActivity::class.java, link).setup().get()
        ShadowLooper.idleMainLooper()

        val started = shadowOf(proxy).nextStartedActivity
        assertEquals(app.packageManager.getLaunchIntentForPackage(app.packageName)!!.component, started.component)
        assertTrue(proxy.isFinishing)
    }
}
