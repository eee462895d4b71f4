package com.brabefen.luna.ui.setup.deviceregistered

import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.test.core.app.ApplicationProvider
import com.brabefen.luna.AppStart
import com.brabefen.luna.R
import com.brabefen.luna.model.SetupResourcesResponse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** The add-device flow opens this screen for a keypad already on one of the user's locks. */
@RunWith(RobolectricTestRunner::class)
class DeviceAlreadyRegisteredActivityTest {

    @Test
    fun showsTheRegisteredDeviceAndAsksBeforeQuitting() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        val intent = DeviceAlreadyRegisteredActivity.createIntent(context, SetupResourcesResponse(), "KP1234567")
        val activity = Robolectric.buildActivity(DeviceAlreadyRegisteredActivity::class.java, intent).setup().get()
        ShadowLooper.idleMainLooper()
        val root = activity.window.decorView
        assertTrue(AppStart.visibleText(root).contains(context.getString(R.string.alert_header_registered)))

        click(root, context.getString(R.string.button_quit))
        // Lets the frame clock run so the dialog composes.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(AppStart.visibleText(dialog.window!!.decorView).contains(context.getString(R.string.do_you_want_to_leave_device_setup)))
    }

    private fun click(view: View, text: String) {
        val owner = composeRoot(view)!!
        fun find(node: SemanticsNode): SemanticsNode? =
            if (node.config.getOrElseNullable(SemanticsProperties.Text) { null }.orEmpty().any { it.text == text } &&
                node.config.contains(SemanticsActions.OnClick)) node
            else node.children.firstNotNullOfOrNull { find(it) }
        find(owner.semanticsOwner.rootSemanticsNode)!!.config[SemanticsActions.OnClick].action!!.invoke()
    }

    private fun composeRoot(view: View): ViewRootForTest? = when (view) {
        is ViewRootForTest -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { composeRoot(view.getChildAt(it)) }
        else -> null
    }
}
