package com.brabefen.luna.iam

import androidx.compose.runtime.MutableIntState

// Counts bound items and fires the callback once the target count is reached.
internal class LoadCountTrigger(
    private val targetCount: Int,
    private val onAllBound: () -> Unit,
    private val counter: MutableIntState,
) : () -> Unit {
    override fun invoke() = onItemBound()

    private fun onItemBound() {
        writeCounter(counter, readCounter(counter) + 1)
        // Uses equality, so the callback runs only on the bind that reaches the target exactly.
        if (readCounter(counter) == targetCount) onAllBound()
    }
}

private fun readCounter(counter: MutableIntState): Int = counter.intValue

private fun writeCounter(counter: MutableIntState, value: Int) {
    counter.intValue = value
}
