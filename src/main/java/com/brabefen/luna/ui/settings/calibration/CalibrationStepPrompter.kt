package com.brabefen.luna.ui.settings.calibration

import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.view.isVisible
import com.afollestad.materialdialogs.DialogAction
import com.brabefen.luna.ui.setup.common.ViewAssignmentHelper
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Shows one calibration step on the calibration screen: its picture and instructions, and the buttons the user
 * taps once the step is done by hand; or the progress bar while the lock works.
 */
class CalibrationStepPrompter(
    private val hero: ImageView,
    private val content: TextView,
    private val positiveButton: TextView,
    private val neutralButton: TextView,
    private val progressBar: ProgressBar
) {

    /** The lock is at work: the progress bar, no buttons. */
    fun showWorking() {
        progressBar.isVisible = true
        positiveButton.isVisible = false
        neutralButton.isVisible = false
    }

    /**
     * Shows [text] with the picture at [imageUrl], the positive button [positiveText] and, when given, the neutral
     * button [neutralText]; answers the button the user tapped.
     */
    suspend fun prompt(
        text: CharSequence,
        imageUrl: String?,
        positiveText: CharSequence,
        neutralText: CharSequence? = null
    ): DialogAction = suspendCancellableCoroutine { cont ->
        progressBar.isVisible = false
        ViewAssignmentHelper(hero, content, positiveButton, neutralButton)
            .hero(imageUrl)
            .content(text)
            .posButton(positiveText)
            .neutralButton(neutralText)
            .assign()
        // A link in the instructions (the install guide) opens when tapped.
        if (text is Spanned) content.movementMethod = LinkMovementMethod.getInstance()
        fun answer(action: DialogAction) {
            positiveButton.setOnClickListener(null)
            neutralButton.setOnClickListener(null)
            if (cont.isActive) cont.resume(action)
        }
        positiveButton.setOnClickListener { answer(DialogAction.POSITIVE) }
        neutralButton.setOnClickListener { answer(DialogAction.NEUTRAL) }
        cont.invokeOnCancellation {
            positiveButton.setOnClickListener(null)
            neutralButton.setOnClickListener(null)
        }
    }
}
