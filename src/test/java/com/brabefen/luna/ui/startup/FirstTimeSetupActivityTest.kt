/*
 * Runs FirstTimeSetupActivity's first sync end to end. The test signs up on the cloud rule's users
 * endpoint for an access token, clears the sync markers and starts the screen. It then runs the
 * DatabaseSyncService the screen asked for by hand. It passes once the screen starts LandingPage
 * and all three markers read true.
 */
package com.brabefen.luna.ui.startup

import android.app.Application
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import com.brabefen.luna.Luna
import com.brabefen.luna.constants.Prefs
import com.brabefen.luna.database.DatabaseSyncService
import com.brabefen.luna.model.User
import com.brabefen.luna.standin.CloudApiRule
import com.brabefen.luna.system.LunaConfig
import com.brabefen.luna.waitUntil
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** The first data sync (#2): the setup screen syncs with the cloud, sets the launcher's markers and hands back to it. */
@RunWith(RobolectricTestRunner::class)
class FirstTimeSetupActivityTest {

    @get:Rule
    val cloud = CloudApiRule()

    @After
    fun tearDown() = User.setCurrentUser(null)

    @Test
    fun firstSyncSetsTheMarkersAndReturnsToTheLauncher() {
        val signUp = Request.Builder().url(cloud.baseUrl() + "users")
            .post("""{"email":"dana@example.com","firstName":"Dana","password":"pw"}""".toRequestBody("application/json".toMediaType()))
        LunaConfig.getConfig().apply {
            // The x-access-token header of the sign-up response becomes the config's token; use
            // closes the response afterwards.
            accessToken = OkHttpClient().newCall(signUp.build()).execute().use { it.header("x-access-token") }
            // Both markers start false, so reading them true at the end shows the sync set them.
            isISSsynced = false
        }
        Prefs.setLockCapabilitiesSynced(false)
        User.setCurrentUser(User("user-1"))
        val app = ApplicationProvider.getApplicationContext<Application>()
        Luna.getApp().initToLevel(2) // the launcher opens the local database before it starts this screen

        val setup = Robolectric.buildActivity(FirstTimeSetupActivity::class.java, FirstTimeSetupActivity.createIntent(app)).setup().get()
        // Runs the work queued by the activity's start, which requests the sync service.
        ShadowLooper.idleMainLooper()
        // The screen in the foreground starts the sync's service; the host runs it.
        val service = shadowOf(app).nextStartedService!!
        // Builds the service from the screen's own intent, then creates it and delivers one start
        // command with flags 0 and start id 1.
        Robolectric.buildService(DatabaseSyncService::class.java, service).create().startCommand(0, 1)

        var next: Intent? = null
        waitUntil(300, 50) {
            next = shadowOf(setup).nextStartedActivity
            next != null
        }
        // The launcher's LandingPage is the screen the setup hands back to.
        assertEquals(LandingPage::class.java.name, next?.component?.className)
        assertTrue(LunaConfig.getConfig().isISSsynced && LunaConfig.getConfig().hasSyncedLockCapabilities() && Prefs.isLockCapabilitiesSynced())
    }
}
