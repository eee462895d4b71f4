/*
 * Reacts to text typed into one code-entry box. It passes the value up and moves focus to the next
 * box, recording that index in focusRequestIndex.
 */
package com.brabefen.luna.onboard.common

import androidx.compose.ui.focus.FocusRequester
import com.brabefen.luna.onboard.common.vm.OTPUiState

internal class OtpInputChangeHandler(
    private val onValueChange: (Int, String) -> Unit,
    private val index: Int,
    private val otpState: OTPUiState,
    private val focusRequesters: List<FocusRequester>
) : (String) -> Unit {
    override fun invoke(text: String) =  onDigitChanged(text)

    fun onDigitChanged(text: String) {
        // Text longer than one character is ignored entirely. Empty text clears the box without
        // moving focus.
        if (text.length <= 1) {
            onValueChange(index, text)
            // Focus advances only before the last box. Example: with four boxes, typing in box 3
            // keeps focus there.
            if (text.isNotEmpty() && index < otpState.stringList.size - 1) {
                focusRequesters[index + 1].requestFocus()
                focusRequestIndex = index + 1
            }
        }
    }
}
