/*
 * Opens a keypad connection under a 30-second limit and stores the outcome in the view model's
 * pandoraConnectionFailed flag. The inner connect awaits the first emission of
 * keypad.openBLConnection and, if that connection is open, swaps it into viewModel.keypad.
 * Exceptions are logged and become false.
 */
package com.brabefen.luna.ui.settings.accessManagement.pandorafingerprint.viewmodel

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.reactive.awaitFirst

internal class ConnectKeypadWithTimeout(private val viewModel: RegisterPandoraFingerprintViewModel) {
    suspend fun connect() =
        connectSuccessful(
            try {
                withTimeout(30000) { OpenKeypadConnection(viewModel).connect() }
            } catch (e: Exception) {
                // TimeoutCancellationException is itself a CancellationException, so it is
                // excluded here to count as a failure while other cancellations propagate.
                if (e is CancellationException && e !is TimeoutCancellationException) throw e
                RegisterPandoraFingerprintViewModel.LOG.error("Failed to connect keypad", e)
                false
            }
        )

    // A timeout or any other error counts as a failed connection.
    private fun connectSuccessful(successful: Boolean) {
        if (successful) {
            viewModel.pandoraConnectionFailed = false
        } else {
            viewModel.pandoraConnectionFailed = true
        }
    }

    class OpenKeypadConnection(private val viewModel: RegisterPandoraFingerprintViewModel) {

        suspend fun connect(): Boolean {
            val connection = viewModel.keypad.openBLConnection().awaitFirst()
            return if (connection.hasOpenBLConnection()) {
                RegisterPandoraFingerprintViewModel.LOG.debug("We connect to keypad successfully")
                // Only an open connection replaces the view model's keypad; on failure the old one
                // is kept.
                viewModel.keypad = connection
                true
            } else {
                RegisterPandoraFingerprintViewModel.LOG.error("We can not connect to keypad")
                false
            }
        }
    }
}
