/*
 * Wraps a key/value callback as a no-argument action, so a null callback makes invoking it do
 * nothing.
 */
package com.pelnetro.design.composables.selectionPopup

internal class InvokeStringPairAction(
    private val onAction: ((String, String) -> Unit)?,
    private val key: String,
    private val value: String
) : () -> Unit {
    override fun invoke() {
        onAction?.invoke(key, value)
    }
}
