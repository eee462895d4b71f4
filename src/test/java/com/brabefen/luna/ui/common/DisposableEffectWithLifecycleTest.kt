/*
 * Checks how DisposableEffectWithLifecycle dispatches events: an event with its own callback goes
 * there, any other goes to onOnLifecycleEvent, and onDispose runs when the host is destroyed. The
 * composable sits in a bare ComponentActivity, and only the events after setup are recorded.
 */
package com.brabefen.luna.ui.common

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.lifecycle.Lifecycle
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class DisposableEffectWithLifecycleTest {

    @Test
    fun eventsWithoutTheirOwnCallbackGoToTheAnyEventHandler() {
        val seen = mutableListOf<String>()
        val controller = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        controller.get().setContent {
            DisposableEffectWithLifecycle(
                onStop = { seen += "stop" },
                onOnLifecycleEvent = { _, event -> seen += "any:$event" },
                onDispose = { seen += "dispose" },
            )
        }
        // Lets the composition run so the observer is added, and has replayed its events, before
        // the list is cleared.
        ShadowLooper.idleMainLooper()
        seen.clear() // the events replayed on adding the observer
        controller.pause().stop().destroy()
        // Pause has no callback here, so it reaches the any-event handler. Stop goes to onStop,
        // destroy goes to the any-event handler, and dispose comes last.
        assertEquals(listOf("any:${Lifecycle.Event.ON_PAUSE}", "stop", "any:${Lifecycle.Event.ON_DESTROY}", "dispose"), seen)
    }
}
