/*
 * Shows a time picker through the fragment's parent FragmentManager, waits for the result and
 * writes the picked time into the Compose state supplied by the schedules screen.
 */
package com.brabefen.luna.alarms.deviceSettings

import android.text.format.DateFormat
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ComposeView
import com.brabefen.luna.utils.showTimePickerDialog
import java.time.LocalTime

internal class TimePickerCoroutine(
        private val view: ComposeView,
        private val fragment: AlarmHubSettingsFragment,
        private val initialTime: LocalTime,
        private val selectedTime: MutableState<LocalTime>
) {

    suspend fun run() {
        // The picker follows the system's 12- or 24-hour setting, read from the view's context.
        val isOS24Hour = DateFormat.is24HourFormat(view.context)
        val timePickerDeferred = fragment.parentFragmentManager.showTimePickerDialog(isOS24Hour, initialTime)

        // If the calling scope is cancelled while waiting, await throws and selectedTime is left
        // unchanged.
        val pickedTime = timePickerDeferred.await()

        // A dismissed picker keeps the previous selection
        selectedTime.value = pickedTime ?: selectedTime.value
    }
}
