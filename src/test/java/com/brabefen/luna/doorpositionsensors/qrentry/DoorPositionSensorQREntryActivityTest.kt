package com.brabefen.luna.doorpositionsensors.qrentry

import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.test.core.app.ApplicationProvider
import com.brabefen.luna.Luna
import com.brabefen.luna.R
import com.brabefen.luna.texts
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/** The QR entries of the door position sensor and of the smart opener: the introduction shows, and back asks before leaving setup. */
@RunWith(RobolectricTestRunner::class)
class DoorPositionSensorQREntryActivityTest {

    private fun showsTheIntroductionAndBackAsksFirst(type: Class<out ComponentActivity>, intent: Intent, title: Int) {
        Luna.getApp().initToLevel(1) // as the app has before any setup screen: the local database is open
        val activity = Robolectric.buildActivity(type, intent).setup().get()
        ShadowLooper.idleMainLooper()
        assertTrue(texts(activity.window.decorView).contains(activity.getString(title)))

        activity.onBackPressedDispatcher.onBackPressed()
        ShadowLooper.idleMainLooper()
        assertFalse(activity.isFinishing)
    }

    @Test
    fun theDoorPositionSensorsEntry() {
        val intent = DoorPositionSensorQREntryActivity.createIntent(ApplicationProvider.getApplicationContext())
        showsTheIntroductionAndBackAsksFirst(DoorPositionSensorQREntryActivity::class.java, intent, R.string.door_position_sensor_qr_entry_title)
    }

    /** As the device-found page opens it when no smart opener is available. */
    @Test
    fun theSmartOpenersEntry() {
        val intent = SmartOpenerQREntryActivity.createIntent(ApplicationProvider.getApplicationContext())
        showsTheIntroductionAndBackAsksFirst(SmartOpenerQREntryActivity::class.java, intent, R.string.smart_opener_qr_entry_title)
    }
}
