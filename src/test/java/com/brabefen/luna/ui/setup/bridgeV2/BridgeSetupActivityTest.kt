/*
 * Checks that the bridge setup opened for a new bridge shows the bridge introduction once its
 * first step is accepted. Fine-location permission is granted before the activity is built, and
 * the step's positive button then leads to the introduction.
 */
package com.brabefen.luna.ui.setup.bridgeV2

import android.Manifest
import android.app.Activity
import android.widget.Button
import androidx.test.core.app.ApplicationProvider
import com.brabefen.luna.Luna
import com.brabefen.luna.R
import com.brabefen.luna.standin.CloudApiRule
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** The legacy bridge setup: the location permission first, then the bridge's introduction. */
@RunWith(RobolectricTestRunner::class)
class BridgeSetupActivityTest {

    @get:Rule
    val cloud = CloudApiRule()

    private val app = ApplicationProvider.getApplicationContext<Luna>()

    @Test
    fun aNewBridgeIsIntroducedOnceThePermissionIsGiven() {
        app.initToLevel(1)
        // Granted before setup, so the screen finds the permission already held.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val opener = Robolectric.buildActivity(Activity::class.java).setup().get()
        val intent = BridgeSetupActivity.newIntentForNewBridge(opener, "S-br", "L-br", null)
        val activity = Robolectric.buildActivity(BridgeSetupActivity::class.java, intent).setup().get()

        // After the positive button is pressed, idling the main looper lets the move to the
        // introduction run before its button is looked up.
        activity.findViewById<Button>(R.id.wifi_step_positive).performClick()
        ShadowLooper.idleMainLooper()
        assertNotNull(activity.findViewById(R.id.bridgeSetupIntroPositive))
    }
}
