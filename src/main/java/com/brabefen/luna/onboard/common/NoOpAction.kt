package com.brabefen.luna.onboard.common

// Helper lambda that does nothing
internal object NoOpAction : () -> Unit {
    override fun invoke() = doNothing()

    fun doNothing() {
    }
}
