/*
 * Starts BarcodeScannerActivity and checks that its Compose screen shows the title, the manual
 * entry text and the help button text, and that it stays open. Texts are read from the semantics
 * Text property of every node under the window's decor view. The main looper is idled until the
 * manual entry text appears, for at most 100 rounds.
 */
package com.brabefen.luna.ui.setup.reskin

import android.view.View
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.test.core.app.ApplicationProvider
import com.brabefen.luna.R
import com.brabefen.luna.nodes
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/** The add-device screen collects a serial number here: the scanner opens with its ways to go on. */
@RunWith(RobolectricTestRunner::class)
class BarcodeScannerActivityTest {

    @Test
    fun theScannerOpensWithManualEntryAndHelp() {
        val intent = BarcodeScannerActivity.createIntent(ApplicationProvider.getApplicationContext(), true)
        val activity = Robolectric.buildActivity(BarcodeScannerActivity::class.java, intent).setup().get()
        // A node without a Text property yields null and so an empty list; a node can carry
        // several texts, hence the flatMap.
        val texts = { nodes(activity.window.decorView).flatMap { it.config.getOrElseNullable(SemanticsProperties.Text) { null }.orEmpty() }.map { it.text } }
        // Each round in which the manual entry text is missing idles the looper for 20 ms so the
        // composition can catch up; the loop always runs its 100 checks.
        repeat(100) { if (activity.getString(R.string.enter_manually) !in texts()) ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS) }

        assertTrue(texts().containsAll(listOf(
            activity.getString(R.string.barcode_scanner_title),
            activity.getString(R.string.enter_manually),
            activity.getString(R.string.barcode_scanner_help_button),
        )))
        // The scanner does not finish by itself when it opens.
        assertTrue(!activity.isFinishing)
    }

}
