/*
 * Shows a progress spinner modal while loading, and keeps it up for at least a minimum time once
 * shown so a short load does not make it flash. Only the effect changes the remembered visibility:
 * it records when loading began and, when loading ends, delays the hide by whatever remains of the
 * minimum.
 */
package com.brabefen.luna.ui.common

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.pelnetro.design.composables.PelneTroProgressSpinnerModal
import kotlinx.coroutines.delay

/**
 * In milliseconds, the same unit as System.currentTimeMillis below.
 */
const val SPINNER_MINIMUM_DISPLAY_DURATION = 500L

@Composable
fun SpinnerModal(
    isLoading: Boolean,
    text: String,
    minimumDuration: Long = SPINNER_MINIMUM_DISPLAY_DURATION,
) {
    var spinnerVisible by remember { mutableStateOf(isLoading) }
    var startTime by remember { mutableStateOf(0L) }

    // A new isLoading restarts the effect, which cancels a hide still waiting.
    LaunchedEffect(isLoading) {
        if (isLoading) {
            spinnerVisible = true
            startTime = System.currentTimeMillis() // Record the start time
        } else {
            // Example: with the default 500, if loading ends 200 ms after it began, the hide waits
            // the remaining 300 ms.
            val elapsedTime = System.currentTimeMillis() - startTime
            if (elapsedTime < minimumDuration) {
                delay(minimumDuration - elapsedTime) // Wait for the remaining time
                startTime = 0L // Reset start time
                spinnerVisible = false
            } else {
                startTime = 0L // Reset start time
                spinnerVisible = false
            }
        }
    }

    if (spinnerVisible) {
        PelneTroProgressSpinnerModal(
            text = text,
        )
    }
}
