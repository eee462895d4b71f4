/*
 * Hosts a DatePickerScreen inside a column and closes it through a shared MutableState flag.
 * Dismissing the picker sets the flag to false. Picking a time does the same and then passes the
 * chosen string to onSelect.
 */
package com.brabefen.luna.settings.subscriptions.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.brabefen.luna.settings.subscriptions.vm.CloudVideoActivityUiState

internal class DatePickerBottomSheet(
    private val onSelect: (String) -> Unit,
    private val uiState: CloudVideoActivityUiState,
    private val pickerOpen: MutableState<Boolean>
) {
    companion object {
        fun dismissPicker(state: MutableState<Boolean>) {
            state.value = false
        }

        fun onTimeSelected(
            function: (String) -> Unit,
            state: MutableState<Boolean>,
            selectedTime: String
        ) {
            // The flag is cleared before the callback runs, so the picker is marked closed even if
            // onSelect throws.
            state.value = false
            function(selectedTime)
        }
    }

    @Composable
    fun ColumnScope.DatePickerContent() {
        DatePickerScreen(
            { dismissPicker(pickerOpen) },
            { selectedTime ->
                onTimeSelected(onSelect, pickerOpen, selectedTime)
            },
            uiState
        )
    }
}
