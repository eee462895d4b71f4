/*
 * Builds its whole view in onCreateDialog from the arguments that one of the two newInstance
 * factories bundles. These give an image from a URL (optionally over a background) or from a
 * drawable, a message or rationale, an OK button and an optional skip button. OK checks which
 * permissions are still missing. It then answers at once or launches the system request, whose
 * result goes to finishWith. Skip goes straight to finishWith(false), and a cancel completes the
 * signal empty.
 */
package com.brabefen.luna.ui.firstRun.permissions

import android.Manifest
import android.app.Dialog
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.os.Bundle
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.DrawableRes
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.brabefen.luna.R
import com.brabefen.luna.ui.main.house.PermissionDelegate
import com.bumptech.glide.Glide
import io.reactivex.Maybe
import io.reactivex.subjects.MaybeSubject

/**
 * Explains why the app needs location (and, from Android 12, nearby-device) access, then asks for
 * it. [getSignal] answers true when every permission is granted, false when one is refused or the
 * skip button is pressed, and completes empty when the prompt is cancelled. The prompt closes
 * itself except after a grant when it was made to stay open (its host then dismisses it).
 */
class LocationPermissionPromptDialogFragment : DialogFragment() {

    /**
     * A MaybeSubject keeps its one outcome, so a subscriber that arrives after the answer still
     * receives it, and later terminal calls are ignored.
     */
    private val signal: MaybeSubject<Boolean> = MaybeSubject.create()

    /**
     * Registered as a field initializer because the launcher must be registered before the
     * fragment is created; the answer is true only when every requested permission came back
     * granted.
     */
    private val permissionRequest = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
        finishWith(result.values.all { it })
    }

    fun getSignal(): Maybe<Boolean> = signal

    /** The permissions the setup needs that are not granted yet. */
    private fun missingPermissions(): List<String> {
        val context = requireContext()
        // Fine location is listed only while ungranted; distinct drops any name that
        // PermissionDelegate.blePermissions returns as well.
        val location = listOf(Manifest.permission.ACCESS_FINE_LOCATION).filter {
            context.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED
        }
        return (location + PermissionDelegate.blePermissions(context)).distinct()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = requireArguments()
        // When false, back and outside taps do not cancel, so onCancel is not reached that way.
        isCancelable = args.getBoolean(ARG_CANCELABLE)
        val context = requireContext()
        // Someone who refused before is shown the second explanation.
        val refusedBefore = missingPermissions().any { shouldShowRequestPermissionRationale(it) }

        val image = ImageView(context).apply { adjustViewBounds = true }
        val imageUrl = args.getString(ARG_IMAGE_URL)
        // A URL takes precedence over a drawable; getInt gives 0 when no drawable was bundled, and
        // then no image is set.
        when {
            imageUrl != null -> Glide.with(this).load(imageUrl).into(image)
            args.getInt(ARG_IMAGE_RES) != 0 -> image.setImageResource(args.getInt(ARG_IMAGE_RES))
        }
        val imageFrame = FrameLayout(context)
        // Added before the image, so it sits behind it in the FrameLayout and fills it.
        args.getString(ARG_BACKGROUND_URL)?.let { url ->
            val background = ImageView(context).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
            imageFrame.addView(background, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
            Glide.with(this).load(url).into(background)
        }
        imageFrame.addView(image)
        val message = TextView(context).apply {
            text = args.getString(if (refusedBefore) ARG_RATIONALE else ARG_MESSAGE)
        }
        val content = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            // 24 dp in pixels: at density 2.0 this gives 48 px at the sides, 24 at the top and
            // none at the bottom.
            val padding = (24 * resources.displayMetrics.density).toInt()
            setPadding(padding, padding / 2, padding, 0)
            addView(imageFrame)
            addView(message)
        }

        val builder = AlertDialog.Builder(context)
            .setTitle(args.getString(ARG_TITLE))
            .setView(content)
            .setPositiveButton(R.string.globalOk, null)
        // The skip button exists only when skip text was given.
        args.getString(ARG_SKIP_TEXT)?.let { builder.setNegativeButton(it, null) }
        val dialog = builder.create()
        // The buttons are wired after show, so a press does not close the prompt before the answer.
        dialog.setOnShowListener {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener { requestPermissions() }
            // The safe call covers prompts without a skip button, where getButton returns null.
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE)?.setOnClickListener { finishWith(false) }
        }
        return dialog
    }

    private fun requestPermissions() {
        val missing = missingPermissions()
        // When everything is already granted, the answer is true without the system dialog.
        if (missing.isEmpty()) {
            finishWith(true)
        } else {
            permissionRequest.launch(missing.toTypedArray())
        }
    }

    private fun finishWith(granted: Boolean) {
        if (!granted || !requireArguments().getBoolean(ARG_STAY_OPEN_ON_GRANT)) {
            // AllowingStateLoss lets the dismissal go through even when the result arrives after
            // the host's state was saved.
            dismissAllowingStateLoss()
        }
        signal.onSuccess(granted)
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        // Cancelling (back or an outside tap, when cancelable) completes the signal with no value.
        signal.onComplete()
    }

    companion object {
        private const val ARG_CANCELABLE = "cancelable"
        private const val ARG_TITLE = "title"
        private const val ARG_MESSAGE = "message"
        private const val ARG_RATIONALE = "rationale"
        private const val ARG_IMAGE_URL = "imageUrl"
        private const val ARG_IMAGE_RES = "imageRes"
        private const val ARG_BACKGROUND_URL = "backgroundUrl"
        private const val ARG_STAY_OPEN_ON_GRANT = "stayOpenOnGrant"
        private const val ARG_SKIP_TEXT = "skipText"

        /** The prompt with the product's image (and its background) from the device resources, and a skip button. */
        @JvmStatic
        fun newInstance(
            cancelable: Boolean,
            title: String,
            message: String,
            rationale: String,
            imageUrl: String?,
            backgroundUrl: String?,
            stayOpenOnGrant: Boolean,
            skipText: String?,
        ) = LocationPermissionPromptDialogFragment().apply {
            // No drawable is put here, so the image comes only from imageUrl.
            arguments = Bundle().apply {
                putBoolean(ARG_CANCELABLE, cancelable)
                putString(ARG_TITLE, title)
                putString(ARG_MESSAGE, message)
                putString(ARG_RATIONALE, rationale)
                putString(ARG_IMAGE_URL, imageUrl)
                putString(ARG_BACKGROUND_URL, backgroundUrl)
                putBoolean(ARG_STAY_OPEN_ON_GRANT, stayOpenOnGrant)
                putString(ARG_SKIP_TEXT, skipText)
            }
        }

        /** The prompt with an image from the app's drawables. */
        @JvmStatic
        fun newInstance(
            cancelable: Boolean,
            title: String,
            message: String,
            rationale: String,
            @DrawableRes imageRes: Int,
            stayOpenOnGrant: Boolean,
        ) = LocationPermissionPromptDialogFragment().apply {
            // No URL, background or skip text is put here, so this prompt shows the drawable and
            // only the OK button.
            arguments = Bundle().apply {
                putBoolean(ARG_CANCELABLE, cancelable)
                putString(ARG_TITLE, title)
                putString(ARG_MESSAGE, message)
                putString(ARG_RATIONALE, rationale)
                putInt(ARG_IMAGE_RES, imageRes)
                putBoolean(ARG_STAY_OPEN_ON_GRANT, stayOpenOnGrant)
            }
        }
    }
}
