package com.brabefen.luna.ui.setup.bridgeV2.reskinned

import android.app.Activity
import android.view.View
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.test.core.app.ApplicationProvider
import com.brabefen.luna.Luna
import com.brabefen.luna.R
import com.brabefen.luna.nodes
import com.brabefen.luna.standin.CloudApiRule
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/**
 * The reskinned bridge setup, started as the add-device flow starts it for a scanned bridge and a lock: the
 * bridge's resources are asked for, then its installation steps follow one another; resources that can't be had
 * show an error from which the setup can try again.
 */
@RunWith(RobolectricTestRunner::class)
class BridgeSetupReskinnedActivityTest {

    @get:Rule
    val cloud = CloudApiRule()

    @Before
    fun setUp() {
        Luna.getApp().initToLevel(1)
    }

    /** The cloud's resources for bridges. */
    private fun bridgeResources() {
        val json = """{"publicName":"Bridge"}"""
        OkHttpClient().newCall(Request.Builder().url(cloud.baseUrl() + "devices/resources")
            .put(json.toRequestBody("application/json".toMediaType())).build()).execute().close()
    }

    private fun start(serialNumber: String): Activity {
        val intent = BridgeSetupReskinnedActivity.newIntent(ApplicationProvider.getApplicationContext(), serialNumber, null, "L1")
        return Robolectric.buildActivity(BridgeSetupReskinnedActivity::class.java, intent).setup().get()
    }

    private fun runUntil(activity: Activity, what: String, done: (List<String>) -> Boolean) {
        repeat(1500) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS)
            if (done(texts(activity))) return
            Thread.sleep(10)
        }
        throw AssertionError("$what never happened: ${texts(activity)}")
    }

    private fun runUntilShown(activity: Activity, text: String) = runUntil(activity, "\"$text\" shown") { text in it }

    private fun texts(activity: Activity): List<String> = nodes(activity.window.decorView)
        .flatMap { n -> n.config.getOrElseNullable(SemanticsProperties.Text) { null }.orEmpty().map { it.text } }

    private fun click(root: View, text: String) {
        var node: SemanticsNode? = nodes(root).last { n ->
            n.config.getOrElseNullable(SemanticsProperties.Text) { null }.orEmpty().any { it.text == text }
        }
        while (node != null && SemanticsActions.OnClick !in node.config) node = node.parent
        node!!.config[SemanticsActions.OnClick].action!!.invoke()
    }

    @Test
    fun theIntroductionLeadsToTheBridgesBeginSetupStep() {
        bridgeResources()
        val activity = start("C6A1234567")
        runUntilShown(activity, activity.getString(R.string.bridge_setup_intro_v2))

        click(activity.window.decorView, activity.getString(R.string.button_continue))
        runUntilShown(activity, activity.getString(R.string.bridge_setup_install_instructions_coronado_subtitle))
    }

    @Test
    fun resourcesThatCantBeHadCanBeAskedForAgain() {
        val activity = start("C6A7654321")
        runUntilShown(activity, activity.getString(R.string.try_again))

        bridgeResources()
        click(activity.window.decorView, activity.getString(R.string.try_again))
        runUntil(activity, "the error gone") { activity.getString(R.string.try_again) !in it }
    }
}
