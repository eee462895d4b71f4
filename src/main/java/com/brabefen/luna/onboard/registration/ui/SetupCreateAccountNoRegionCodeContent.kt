/*
 * Composes the shared no-region-found view only while uiState has no region code pair list, and
 * composes nothing otherwise. The view's callback goes straight to onBackClick.
 */
package com.brabefen.luna.onboard.registration.ui

import androidx.compose.runtime.Composable

import com.brabefen.luna.onboard.common.ui.NoRegionFoundView
import com.brabefen.luna.onboard.registration.vm.SetupCreateAccountUiState

/**
 * Shows the "no region found" view while no region code list is available.
 */
internal class SetupCreateAccountNoRegionCodeContent(
    private val uiState: SetupCreateAccountUiState,
    private val onBackClick: () -> Unit
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        NoRegionCodeContent()
    }

    @Composable
    fun NoRegionCodeContent() {
        // Only null triggers the view; an empty but non-null list composes nothing.
        if (uiState.regionCodePairList == null) {
            NoRegionFoundView { onBackClick() }
        }
    }
}
