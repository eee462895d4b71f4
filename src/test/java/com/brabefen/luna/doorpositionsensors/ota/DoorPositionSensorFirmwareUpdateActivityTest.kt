package com.brabefen.luna.doorpositionsensors.ota

import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.test.core.app.ApplicationProvider
import com.brabefen.luna.Luna
import com.brabefen.luna.R
import com.brabefen.luna.standin.CloudApiRule
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/** The sensor's firmware update, opened as the lock screen opens it, checks the cloud first; a failed check shows its error. */
@RunWith(RobolectricTestRunner::class)
class DoorPositionSensorFirmwareUpdateActivityTest {

    @get:Rule
    val server = CloudApiRule()

    @Test
    fun aSensorTheCloudDoesNotKnowShowsTheCheckError() {
        Luna.getApp().initToLevel(1)
        val intent = DoorPositionSensorFirmwareUpdateActivity.createIntent(
            ApplicationProvider.getApplicationContext(), "no-such-sensor", "SN-1", true)
        val activity = Robolectric.buildActivity(DoorPositionSensorFirmwareUpdateActivity::class.java, intent).setup().get()
        val expected = activity.getString(R.string.updates_check_error)

        var shown = false
        for (i in 0 until 300) {
            ShadowLooper.idleMainLooper()
            shown = texts(activity.window.decorView).contains(expected)
            if (shown) break
            Thread.sleep(10)
        }
        assertTrue(shown)
    }

    private fun texts(view: View): List<String> = when (view) {
        is ViewRootForTest -> all(view.semanticsOwner.unmergedRootSemanticsNode)
            .flatMap { n -> n.config.getOrElseNullable(SemanticsProperties.Text) { null }.orEmpty().map { it.text } }
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap { all(it) }
}
