package com.brabefen.luna.windowactuators.settings

import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.test.core.app.ApplicationProvider
import com.brabefen.luna.Luna
import com.brabefen.luna.standin.CloudApiRule
import com.brabefen.luna.system.LunaConfig
import com.brabefen.luna.windowactuators.navroute.WADeviceSettingsRoute
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/** The device settings of a window actuator system open on the page of the device they are opened for. */
@RunWith(RobolectricTestRunner::class)
class WADeviceSettingsActivityTest {

    @get:Rule
    val server = CloudApiRule()

    @Test
    fun aRemoteOpensOnItsOwnSettings() {
        OkHttpClient().newCall(Request.Builder().url(server.baseUrl() + "wasystems/S1/remotes/R1").put(
            """{"name":"Hall remote","serialNumber":"RM-42"}""".toRequestBody("application/json".toMediaType())
        ).build()).execute().close()
        LunaConfig.getConfig().accessToken = "token-1"
        Luna.getApp().initToLevel(1)
        val intent = WADeviceSettingsActivity.createIntent(
            ApplicationProvider.getApplicationContext(), "S1", "house-7", "R1", WADeviceSettingsRoute.REMOTE_SETTINGS
        )
        val activity = Robolectric.buildActivity(WADeviceSettingsActivity::class.java, intent).setup().get()
        var shown = emptyList<String>()
        for (i in 0 until 300) {
            ShadowLooper.idleMainLooper()
            shown = nodes(activity.window.decorView).flatMap { n ->
                n.config.getOrElseNullable(SemanticsProperties.Text) { null }.orEmpty().map { it.text } +
                    listOfNotNull(n.config.getOrElseNullable(SemanticsProperties.EditableText) { null }?.text)
            }
            if (shown.contains("RM-42")) break
            Thread.sleep(20)
        }
        assertTrue(shown.toString(), shown.containsAll(listOf("Hall remote", "RM-42")))
    }

    private fun nodes(view: View): List<SemanticsNode> = when (view) {
        is ViewRootForTest -> all(view.semanticsOwner.unmergedRootSemanticsNode)
        is ViewGroup -> (0 until view.childCount).flatMap { nodes(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap { all(it) }
}
