package com.brabefen.luna.ui.setup.reskin

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.text.AnnotatedString
import androidx.test.core.app.ApplicationProvider
import com.brabefen.luna.R
import com.brabefen.luna.model.SetupResourcesResponse
import com.brabefen.luna.standin.CloudApiRule
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** The add-device screen collects a serial number here: typed in by hand, checked with the cloud, handed back. */
@RunWith(RobolectricTestRunner::class)
class BarcodeScannerActivityTest {

    @get:Rule
    val cloud = CloudApiRule()

    @Test
    fun aSerialNumberTypedInIsCheckedAndHandedBackWithItsResources() {
        val put = URL(cloud.baseUrl().trimEnd('/') + "/devices/setupresources/L1ABC23456").openConnection() as HttpURLConnection
        put.requestMethod = "PUT"; put.doOutput = true
        put.setRequestProperty("Content-Type", "application/json")
        put.outputStream.use { it.write("""{"deviceType":"LOCK","isOwned":false}""".toByteArray()) }
        assertEquals(200, put.responseCode)

        val intent = BarcodeScannerActivity.createIntent(ApplicationProvider.getApplicationContext(), true)
        val activity = Robolectric.buildActivity(BarcodeScannerActivity::class.java, intent).setup().get()
        click(activity, activity.getString(R.string.enter_manually))
        val field = waitFor { nodes(activity.window.decorView).firstOrNull { SemanticsActions.SetText in it.config } }
        field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString("l1abc23456"))
        click(activity, activity.getString(R.string.text_continue))
        // The cloud answers on a background thread.
        waitFor { activity.isFinishing.takeIf { it } }

        val result = shadowOf(activity)
        assertEquals(Activity.RESULT_OK, result.resultCode)
        assertEquals("L1ABC23456", result.resultIntent.getStringExtra(SerialNumberCollectorUtil.EXTRA_SERIAL_NUMBER))
        assertEquals(
            SetupResourcesResponse(deviceType = com.brabefen.luna.constants.SetupResourceDeviceTypes.LOCK, isOwned = false),
            result.resultIntent.getParcelableExtra<SetupResourcesResponse>(SerialNumberCollectorUtil.EXTRA_SETUP_RESOURCES_IDENTIFIER)
        )
    }

    private fun nodes(view: View): List<SemanticsNode> = when (view) {
        is ViewRootForTest -> all(view.semanticsOwner.unmergedRootSemanticsNode)
        is ViewGroup -> (0 until view.childCount).flatMap { nodes(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap { all(it) }

    /** Lets frames and the main thread run (with the clock moving) until [found] gives a value. */
    private fun <T : Any> waitFor(found: () -> T?): T {
        repeat(200) {
            found()?.let { return it }
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS)
            Thread.sleep(5)
        }
        return found()!!
    }

    /** Clicks the nearest clickable node that shows the text (the button around its label), once it shows. */
    private fun click(activity: Activity, text: String) {
        var node: SemanticsNode? = waitFor {
            nodes(activity.window.decorView).firstOrNull { n ->
                n.config.getOrElseNullable(SemanticsProperties.Text) { null }.orEmpty().any { it.text == text }
            }
        }
        while (node != null && SemanticsActions.OnClick !in node.config) node = node.parent
        node!!.config[SemanticsActions.OnClick].action!!.invoke()
    }
}
