package com.brabefen.luna.ui.pickers

import android.app.DatePickerDialog
import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import org.joda.time.DateTime
import org.joda.time.LocalDate

/**
 * A calendar-date picker dialog that opens on the given date, limited to the given first and last
 * dates when they are set, and emits the date the user sets.
 */
class DatePickerFragment : DialogFragment() {

    private val dates = PublishSubject.create<LocalDate>()

    /** The date set, once per confirmation; it completes when the dialog goes away. */
    fun dateSignal(): Observable<LocalDate> = dates

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = requireArguments()
        val start = LocalDate.parse(args.getString(ARG_SELECTED))
        val dialog = DatePickerDialog(
            requireContext(),
            { _, year, month, day -> dates.onNext(LocalDate(year, month + 1, day)) },
            start.year,
            start.monthOfYear - 1,
            start.dayOfMonth,
        )
        args.getString(ARG_MIN)?.let { dialog.datePicker.minDate = millisOf(it) }
        args.getString(ARG_MAX)?.let { dialog.datePicker.maxDate = millisOf(it) }
        return dialog
    }

    override fun onDestroy() {
        super.onDestroy()
        dates.onComplete()
    }

    private fun millisOf(date: String): Long = LocalDate.parse(date).toDateTimeAtStartOfDay().millis

    companion object {
        private const val ARG_SELECTED = "selectedDate"
        private const val ARG_MIN = "minDate"
        private const val ARG_MAX = "maxDate"

        /** The dates are taken as calendar days in their own time zones. */
        @JvmStatic
        fun newInstance(selected: DateTime, min: DateTime?, max: DateTime?): DatePickerFragment =
            DatePickerFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_SELECTED, selected.toLocalDate().toString())
                    min?.let { putString(ARG_MIN, it.toLocalDate().toString()) }
                    max?.let { putString(ARG_MAX, it.toLocalDate().toString()) }
                }
            }
    }
}
