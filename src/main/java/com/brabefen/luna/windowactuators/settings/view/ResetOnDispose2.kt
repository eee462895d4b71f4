/*
 * A DisposableEffect result: on disposal it logs a warning and then resets the
 * WACreateCustomLocationViewModel.
 */
package com.brabefen.luna.windowactuators.settings.view

import androidx.compose.runtime.DisposableEffectResult
import com.brabefen.luna.windowactuators.settings.viewmodel.WACreateCustomLocationViewModel
import org.slf4j.LoggerFactory

/**
 * The logger name matches the screen, so its entries group with that screen's logs.
 */
private val logger = LoggerFactory.getLogger("WACreateCustomLocationScreen")

class ResetOnDispose2(private val viewModel: WACreateCustomLocationViewModel) :
    DisposableEffectResult {
    override fun dispose() {
        logger.warn("WACreateCustomLocationScreen leave composition")
        viewModel.reset()
    }
}
