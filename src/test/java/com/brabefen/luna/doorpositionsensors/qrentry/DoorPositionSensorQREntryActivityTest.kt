package com.brabefen.luna.doorpositionsensors.qrentry

import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.test.core.app.ApplicationProvider
import com.brabefen.luna.R
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/** The door position sensor's QR entry: its introduction shows, and back asks before leaving setup. */
@RunWith(RobolectricTestRunner::class)
class DoorPositionSensorQREntryActivityTest {

    @Test
    fun showsTheIntroductionAndBackDoesNotLeaveAtOnce() {
        val intent = DoorPositionSensorQREntryActivity.createIntent(ApplicationProvider.getApplicationContext())
        val activity = Robolectric.buildActivity(DoorPositionSensorQREntryActivity::class.java, intent).setup().get()
        ShadowLooper.idleMainLooper()

        assertTrue(texts(activity.window.decorView).contains(activity.getString(R.string.door_position_sensor_qr_entry_title)))

        activity.onBackPressedDispatcher.onBackPressed()
        ShadowLooper.idleMainLooper()
        assertFalse(activity.isFinishing)
    }

    private fun texts(view: View): List<String> = when (view) {
        is ViewRootForTest -> all(view.semanticsOwner.unmergedRootSemanticsNode)
            .flatMap { n -> n.config.getOrElseNullable(SemanticsProperties.Text) { null }.orEmpty().map { it.text } }
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap { all(it) }
}
