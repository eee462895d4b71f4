package com.brabefen.luna.ui.pickers

import android.app.Dialog
import android.app.TimePickerDialog
import android.os.Bundle
import android.text.format.DateFormat
import androidx.fragment.app.DialogFragment
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import org.joda.time.LocalTime

/** A time-of-day picker dialog that starts at the given time and emits the time the user sets. */
class TimePickerFragment : DialogFragment() {

    private val times = PublishSubject.create<LocalTime>()

    /** The time set, once per confirmation; it completes when the dialog goes away. */
    fun timeSignal(): Observable<LocalTime> = times

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val start = LocalTime.fromMillisOfDay(requireArguments().getInt(ARG_MILLIS_OF_DAY).toLong())
        return TimePickerDialog(
            requireContext(),
            { _, hour, minute -> times.onNext(LocalTime(hour, minute)) },
            start.hourOfDay,
            start.minuteOfHour,
            DateFormat.is24HourFormat(requireContext()),
        )
    }

    override fun onDestroy() {
        super.onDestroy()
        times.onComplete()
    }

    companion object {
        private const val ARG_MILLIS_OF_DAY = "millisOfDay"

        @JvmStatic
        fun newInstance(time: LocalTime): TimePickerFragment = TimePickerFragment().apply {
            arguments = Bundle().apply { putInt(ARG_MILLIS_OF_DAY, time.millisOfDay) }
        }
    }
}
