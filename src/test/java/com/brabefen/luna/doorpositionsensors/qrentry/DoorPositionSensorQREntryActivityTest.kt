package com.brabefen.luna.doorpositionsensors.qrentry

import android.app.Activity
import android.content.Intent
import android.view.WindowManagerGlobal
import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.test.core.app.ApplicationProvider
import com.brabefen.luna.Luna
import com.brabefen.luna.R
import com.brabefen.luna.click
import com.brabefen.luna.nodes
import com.brabefen.luna.texts
import com.brabefen.luna.ui.setup.reskin.AddDeviceActivityReskinned
import com.brabefen.luna.utils.LunaIntents
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/**
 * The QR entries of the door position sensor and of the smart opener: the introduction shows, "Begin setup" starts
 * the setup, and back asks before leaving it: keeping on stays, leaving goes to the keychain.
 */
@RunWith(RobolectricTestRunner::class)
class DoorPositionSensorQREntryActivityTest {

    /** Taps the button showing [text] in the leave-setup alert's window. */
    private fun clickInAlert(text: String) {
        val windows = WindowManagerGlobal.getInstance()
        val node = windows.viewRootNames.flatMap { nodes(windows.getRootView(it)) }
            .filter { n -> n.config.getOrElseNullable(SemanticsProperties.Text) { null }.orEmpty().any { it.text == text } }
            .mapNotNull { n -> generateSequence(n) { it.parent }.firstOrNull { SemanticsActions.OnClick in it.config } }.last()
        node.config[SemanticsActions.OnClick].action!!.invoke()
        ShadowLooper.idleMainLooper()
    }

    private fun entry(type: Class<out ComponentActivity>, intent: Intent, title: Int, setupStarted: (Activity) -> Unit) {
        Luna.getApp().initToLevel(1) // as the app has before any setup screen: the local database is open
        val activity = Robolectric.buildActivity(type, intent).setup().get()
        ShadowLooper.idleMainLooper()
        assertTrue(texts(activity.window.decorView).contains(activity.getString(title)))

        activity.onBackPressedDispatcher.onBackPressed()
        ShadowLooper.idleMainLooper()
        clickInAlert(activity.getString(R.string.keep_setting_up_button))
        assertFalse(activity.isFinishing)
        assertNull(shadowOf(activity).nextStartedActivity)

        activity.onBackPressedDispatcher.onBackPressed()
        ShadowLooper.idleMainLooper()
        clickInAlert(activity.getString(R.string.leave_setup_button))
        assertEquals(LunaIntents.clearActivityStackToKeychainIntent(activity).component, shadowOf(activity).nextStartedActivity.component)

        click(activity, activity.getString(R.string.button_begin_setup))
        ShadowLooper.idleMainLooper()
        setupStarted(activity)
    }

    /** Opened by its own intent (no page of the tree opens it): beginning hands the setup back to its caller. */
    @Test
    fun theDoorPositionSensorsEntry() {
        val intent = DoorPositionSensorQREntryActivity.createIntent(ApplicationProvider.getApplicationContext())
        entry(DoorPositionSensorQREntryActivity::class.java, intent, R.string.door_position_sensor_qr_entry_title) { activity ->
            assertTrue(activity.isFinishing)
            assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        }
    }

    /** As the device-found page opens it when no smart opener is available. */
    @Test
    fun theSmartOpenersEntry() {
        val intent = SmartOpenerQREntryActivity.createIntent(ApplicationProvider.getApplicationContext())
        entry(SmartOpenerQREntryActivity::class.java, intent, R.string.smart_opener_qr_entry_title) { activity ->
            assertEquals(AddDeviceActivityReskinned::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        }
    }
}
