/*
 * Drives TerraQuestionnaireActivity against a cloud rule that serves a one-question determination
 * questionnaire for locks. open() sets up the app, stores the questionnaire JSON, starts the
 * activity and waits for the start screen text; askedQuestion() waits for the MaterialDialog that
 * holds a question. Both tests click the positive button to move from the start screen to the
 * question. Then they either pick an answer, which leads to the end screen and a result intent, or
 * cancel the dialog, which leaves the start screen in place to be tried again.
 */
package com.brabefen.luna.ui.setup.lock.terra

import android.view.View
import androidx.test.core.app.ApplicationProvider
import com.afollestad.materialdialogs.MaterialDialog
import com.brabefen.luna.Luna
import com.brabefen.luna.model.setup.determinator.DeterminatorSelection
import com.brabefen.luna.standin.CloudApiRule
import com.brabefen.luna.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The older questionnaire screen: its start screen, the questions asked as dialogs, the end screen and its result. */
@RunWith(RobolectricTestRunner::class)
class TerraQuestionnaireActivityTest {

    /**
     * The rule holds the JSON stored with put() for the activity to load.
     */
    @get:Rule
    val cloud = CloudApiRule()

    private fun open(): TerraQuestionnaireActivity {
        ApplicationProvider.getApplicationContext<Luna>().initToLevel(1)
        // The questionnaire has a start screen, an end screen and one question q1 whose two
        // answers each name a device; the answer chosen decides which device id the result
        // carries.
        cloud.put("devices/determination/lock", """{"firstQuestion":"q1",
            "startScreen":{"text":"Find your lock","buttonText":"Begin"},"endScreen":{"text":"Found it","buttonText":"Use it"},
            "questionnaire":{"q1":{"questionText":"Has it a keypad?","answers":[{"text":"Yes","device":"HH-K"},{"text":"No","device":"HH-N"}]}}}""")
        val intent = TerraQuestionnaireActivity.createIntent(ApplicationProvider.getApplicationContext(), "lock")
        // Returns only once the body shows the start screen's text, so every test begins from a
        // loaded questionnaire.
        return Robolectric.buildActivity(TerraQuestionnaireActivity::class.java, intent).setup().get()
            .also { a -> waitUntil { a.binding.questionnaireBody.text.toString() == "Find your lock" } }
    }

    private fun askedQuestion(): MaterialDialog {
        // Polls until the latest dialog is a MaterialDialog that is showing; any other dialog, or
        // a dismissed one, keeps the wait going.
        waitUntil { (ShadowDialog.getLatestDialog() as? MaterialDialog)?.isShowing == true }
        return ShadowDialog.getLatestDialog() as MaterialDialog
    }

    @Test
    fun theAnswerDeterminesTheLocksHostHardwareWhichComesBack() {
        val activity = open()
        activity.binding.questionnaireButtonPositive.performClick()
        // Selects index 1 by calling the dialog's item callback directly; in the served JSON,
        // index 1 is the No answer, which maps to device HH-N.
        askedQuestion().let { it.onItemSelected(it, View(activity), 1, "No", false) }
        waitUntil { activity.binding.questionnaireBody.text.toString() == "Found it" }
        // The end screen's button text is also taken from the served JSON.
        assertEquals("Use it", activity.binding.questionnaireButtonPositiveInner.text.toString())

        activity.binding.questionnaireButtonPositive.performClick()
        // The second click on the end screen finishes the activity with the chosen device.
        assertTrue(activity.isFinishing)
        val result = shadowOf(activity).resultIntent
        // The chosen device comes back twice: as a HostHardwareId selection parcel and as a plain
        // hostHardwareID string.
        assertEquals(DeterminatorSelection.HostHardwareId("HH-N"), result.getParcelableExtra<DeterminatorSelection>("DeterminatorSelection"))
        assertEquals("HH-N", result.getStringExtra("hostHardwareID"))
    }

    @Test
    fun aDismissedQuestionLeavesTheStartScreenToAskAgain() {
        val activity = open()
        activity.binding.questionnaireButtonPositive.performClick()
        askedQuestion().cancel()
        // The predicate never holds, so the wait only spends its ten tries, which gives any
        // reaction to the cancel time to show before the checks.
        waitUntil(tries = 10) { false }
        assertEquals("Find your lock", activity.binding.questionnaireBody.text.toString())
        assertFalse(activity.isFinishing)
        // A second click must open the question again, which shows that the cancel left the flow
        // able to restart.
        activity.binding.questionnaireButtonPositive.performClick()
        assertTrue(askedQuestion().isShowing)
    }
}
