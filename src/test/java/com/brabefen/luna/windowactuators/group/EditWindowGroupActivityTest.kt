package com.brabefen.luna.windowactuators.group

import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.test.core.app.ApplicationProvider
import com.brabefen.luna.Luna
import com.brabefen.luna.standin.CloudApiRule
import com.brabefen.luna.system.LunaConfig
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

/** A window group's settings, opened from the group's panel on the window tab, show the system's actuators to pick for it. */
@RunWith(RobolectricTestRunner::class)
class EditWindowGroupActivityTest {

    @get:Rule
    val server = CloudApiRule()

    @Test
    fun listsTheSystemsActuators() {
        for ((path, json) in listOf(
            "wasystems/S1/devices" to """{"hubs":[],"remotes":[],"actuators":[{"actuatorID":"A1","systemID":"S1","name":"Kitchen"},
                {"actuatorID":"A2","systemID":"S1","name":"Hall"}]}""",
            "wasystems/S1/groups" to """[{"groupID":"G1","groupName":"Front","actuatorIDs":["A1"]}]""",
        )) {
            OkHttpClient().newCall(Request.Builder().url(server.baseUrl() + path)
                .put(json.toRequestBody("application/json".toMediaType())).build()).execute().close()
        }
        LunaConfig.getConfig().accessToken = "token-1"
        Luna.getApp().initToLevel(1)
        val intent = EditWindowGroupActivity.createIntent(ApplicationProvider.getApplicationContext(), "S1", "G1")
        val activity = Robolectric.buildActivity(EditWindowGroupActivity::class.java, intent).setup().get()
        var shown = emptyList<String>()
        for (i in 0 until 300) {
            ShadowLooper.idleMainLooper()
            shown = nodes(activity.window.decorView).flatMap { n -> n.config.getOrElseNullable(SemanticsProperties.Text) { null }.orEmpty().map { it.text } }
            if (shown.contains("Kitchen")) break
            Thread.sleep(20)
        }
        assertTrue(shown.toString(), shown.containsAll(listOf("Hall", "Kitchen")))
    }

    private fun nodes(view: View): List<SemanticsNode> = when (view) {
        is ViewRootForTest -> all(view.semanticsOwner.unmergedRootSemanticsNode)
        is ViewGroup -> (0 until view.childCount).flatMap { nodes(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap { all(it) }
}
