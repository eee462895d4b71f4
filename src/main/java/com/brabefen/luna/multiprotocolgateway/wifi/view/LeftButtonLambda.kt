/*
 * Renders the left button with a click handler that forwards to onLeftClick only while errorState
 * is false.
 */
package com.brabefen.luna.multiprotocolgateway.wifi.view

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class LeftButtonLambda(
    private val onLeftClick: () -> Unit,
    private val errorState: MutableState<Boolean>
) {

    @Composable
    fun renderLeftButton() {
        // The handler is keyed only on onLeftClick; errorState needs no key because the lambda
        // reads its current value on each click.
        LeftButton(
            remember(onLeftClick) {
                {
                    logger.debug(
                        "click left button,isError: ${errorState.value}"
                    )
                    // Clicks are ignored while an error is shown
                    if (!errorState.value)
                        onLeftClick.invoke()
                }
            }
        )
    }
}
