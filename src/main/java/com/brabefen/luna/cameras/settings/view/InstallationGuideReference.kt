/*
 * Adapts onInstallationGuideClicked to a no-argument callback. It passes the State holder itself,
 * not a copy of its value, together with the stored context.
 */
package com.brabefen.luna.cameras.settings.view

import android.content.Context
import androidx.compose.runtime.State
import com.brabefen.luna.model.doorbell.Doorbell

internal class InstallationGuideReference(
    private val doorbellState: State<Doorbell?>,
    private val context: Context,
): () -> Unit {

    override fun invoke() {
        return onInstallationGuideClicked(doorbellState, context)
    }
}
