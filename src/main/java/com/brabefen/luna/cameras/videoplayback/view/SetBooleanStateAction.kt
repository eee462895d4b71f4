/*
 * On run, sets the flag true only when value is 1; 0 or 2 give false.
 */
package com.brabefen.luna.cameras.videoplayback.view

import androidx.compose.runtime.MutableState

private class SetBooleanStateAction(
    private val value: Int,
    private val flag: MutableState<Boolean>
) {
    fun run() {
        setFlagValue(flag, value == 1)
    }
}
