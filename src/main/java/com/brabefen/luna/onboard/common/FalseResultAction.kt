/*
 * Wraps a Boolean result callback as a () -> Unit handler that passes false.
 */
package com.brabefen.luna.onboard.common

class FalseResultAction( private val onResult: (Boolean) -> Unit ) : () -> Unit{

    fun onClick() {
        onResult(false)
    }

    override fun invoke() {onClick()}
}
