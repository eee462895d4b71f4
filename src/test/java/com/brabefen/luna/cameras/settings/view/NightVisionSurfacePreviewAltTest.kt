/*
 * Renders the night vision preview content in a bare activity and checks that the night vision
 * settings title is among the texts on screen.
 */
package com.brabefen.luna.cameras.settings.view

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.brabefen.luna.R
import com.brabefen.luna.texts
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/** The night vision preview on its surface shows the night vision settings. */
@RunWith(RobolectricTestRunner::class)
class NightVisionSurfacePreviewAltTest {

    @Test
    fun showsTheNightVisionSwitch() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        // The content is set after setup, so the main looper is idled next to let composition run
        // before the texts are read.
        activity.setContent { NightVisionSurfacePreviewAlt.Content() }
        ShadowLooper.idleMainLooper()

        assertTrue(activity.getString(R.string.settings_night_vision_title) in texts(activity))
    }
}
