/*
 * Builds its page in code: the device name, then one radio button per entry in `CHOICES`, so only
 * three of the nine `AccessLevel` values can be picked. The current choice lives in `selected`. It
 * is seeded once from the level argument and then changed only by taps. The done listener is the
 * only place that emits. After it completes the subject, later presses emit nothing, since a
 * completed `PublishSubject` ignores `onNext`.
 */
package com.brabefen.luna.ui.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import com.brabefen.luna.R
import com.brabefen.luna.model.AAEDevice
import com.brabefen.luna.model.User
import com.brabefen.luna.ui.BaseFragment
import io.reactivex.Observable
import io.reactivex.functions.Action
import io.reactivex.subjects.PublishSubject

/**
 * Picks a user's access level on one device: owner, guest or none. The level checked when the action bar's done
 * button is pressed goes out on [accessLevelTypeSignal], which then completes.
 */
class AccessLevelFragment : BaseFragment() {

    /** A user's access to one device of the house. */
    enum class AccessLevel {
        /**
         * Only `NONE`, `GUEST` and `OWNER` have buttons. Any other value can still arrive as the
         * starting level through the argument; then no button starts checked, and done hands that
         * level on unchanged unless the user taps one.
         */
        NONE, GUEST, OWNER, PIN_ONLY, INSIDE_DOOR_PIN_ONLY, RFID_ONLY, FINGERPRINT_ONLY, PALM_ONLY, FACE_ONLY
    }

    /**
     * Because this is a `PublishSubject`, a subscriber that attaches after the done press gets
     * only the completion.
     */
    private val levelSubject = PublishSubject.create<AccessLevel>()
    private var selected: AccessLevel? = null

    fun accessLevelTypeSignal(): Observable<AccessLevel> = levelSubject.hide()

    /** The done button: hands on the checked level (if any), completes the signal, then runs [onDone]. */
    fun actionBarDoneListener(onDone: Action): View.OnClickListener = View.OnClickListener {
        selected?.let { levelSubject.onNext(it) }
        levelSubject.onComplete()
        onDone.run()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val args = requireArguments()
        // The null check keeps a tap made before the view is rebuilt, instead of resetting to the
        // argument. `valueOf` throws if the stored name is not an `AccessLevel`. A missing
        // argument leaves `selected` null, so done completes without emitting.
        if (selected == null) selected = args.getString(ARG_LEVEL)?.let { AccessLevel.valueOf(it) }
        val context = requireContext()
        val root = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        root.addView(TextView(context).apply { text = args.getString(ARG_DEVICE_NAME) })
        val group = RadioGroup(context)
        for ((level, label) in CHOICES) {
            group.addView(RadioButton(context).apply {
                // A fresh id per button lets `RadioGroup` track the checked child, so checking one
                // button unchecks the others.
                id = View.generateViewId()
                setText(label)
                isChecked = level == selected
                // A click listener rather than a checked-change listener, so the `isChecked` set
                // above never writes to `selected`.
                setOnClickListener { selected = level }
            })
        }
        root.addView(group)
        return root
    }

    companion object {
        private const val ARG_LEVEL = "extra.accesslevel"
        private const val ARG_DEVICE_NAME = "extra.devicename"
        private val CHOICES = listOf(
            AccessLevel.OWNER to R.string.access_access_level_owner,
            AccessLevel.GUEST to R.string.access_access_level_guest,
            AccessLevel.NONE to R.string.access_access_level_none,
        )

        @JvmStatic
        fun newInstance(user: User, device: AAEDevice, level: AccessLevel?) = AccessLevelFragment().apply {
            arguments = Bundle().apply {
                // The level is stored by name; it is null when no level was given.
                putString(ARG_LEVEL, level?.name)
                putString(ARG_DEVICE_NAME, device.name)
            }
        }
    }
}
