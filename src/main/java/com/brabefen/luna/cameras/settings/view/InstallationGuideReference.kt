package com.brabefen.luna.cameras.settings.view

import android.content.Context
import androidx.compose.runtime.MutableState
import com.brabefen.luna.model.doorbell.Doorbell

/**
 * Binds doorbellState and context so onInstallationGuideClicked fits a () -> Unit. doorbellState
 * may hold null.
 */
internal class InstallationGuideReference(
    private val doorbellState: MutableState<Doorbell?>,
    private val context: Context,
): () -> Unit {

    override fun invoke() {
        return onInstallationGuideClicked(doorbellState, context)
    }
}
