/*
 * Renders the camera reorder screen in a bare activity and reads its semantics tree. It checks
 * that the cameras are listed in the order given, and that destroying the activity turns off both
 * reorder-tip preferences.
 */
package com.brabefen.luna.cameras.dashboard.view

import android.view.View
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.navigation.NavController
import com.brabefen.luna.constants.Prefs
import com.brabefen.luna.model.doorbell.Doorbell
import com.brabefen.luna.nodes
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/** The dashboard's reorder screen lists the house's cameras, and leaving it ends both reorder tips. */
@RunWith(RobolectricTestRunner::class)
class CameraDashboardReorderScreenTest {

    @Test
    fun listsCamerasAndClearsTipsWhenLeft() {
        // Two mock doorbells whose names are the only texts the test looks for.
        val cameras = listOf("Front door", "Garden").map { Doorbell.createMockDoorbell(name = it) }
        val controller = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        val activity = controller.get()
        activity.setContent {
            // Tips are off here, so no tooltip text joins the screen's texts.
            CameraDashboardReorderScreen(cameras, NavController(activity), showTooltip = false, onDismissTooltip = {})
        }
        // Lets the composition run so the semantics tree has the list.
        ShadowLooper.idleMainLooper()

        // Collects every text of every semantics node under the decor view, in tree order.
        val texts = nodes(activity.window.decorView).flatMap { n ->
            n.config.getOrElseNullable(SemanticsProperties.Text) { null }.orEmpty().map { it.text }
        }
        // Other texts such as titles and buttons are filtered out. What remains must keep the
        // given order.
        assertEquals(listOf("Front door", "Garden"), texts.filter { it == "Front door" || it == "Garden" })

        // Destroying the activity is how the screen is left; only after that are both tip
        // preferences off.
        controller.destroy()
        assertFalse(Prefs.showCameraReorderingTipsContent)
        assertFalse(Prefs.showCameraReorderingTipsDashboard)
    }

}
