/*
 * Wraps a Boolean result callback as a () -> Unit handler that passes true.
 */
package com.brabefen.luna.onboard.common

class TrueResultAction ( private val onResult: (Boolean) -> Unit) : () -> Unit {

    fun onClick() {onResult(true)}

    override fun invoke() {onClick()}
}
