/*
 * Represents UI text as a plain string, a string resource with format arguments, or a list of such
 * parts, and turns it into a String inside composition. Resolution must happen in a composable
 * because resources are read through stringResource.
 */
package com.brabefen.luna.ui.common

import androidx.annotation.StringRes
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

sealed class UiText {
    data class DynamicString(val value: String) : UiText()

    class StringResource(@StringRes val resId: Int, vararg val args: Any) : UiText()

    data class MixedStrings(val values: List<UiText>) : UiText()

    @Composable
    fun asString(): String {
        return when (this) {
            is DynamicString -> value
            is StringResource -> stringResource(resId, *args)
            is MixedStrings -> {
                // Parts are joined with no separator, so DynamicString("a") followed by
                // DynamicString("b") gives "ab".
                val sb = StringBuilder()
                values.forEach {
                    // Nested MixedStrings entries are skipped
                    when (it) {
                        is DynamicString -> sb.append(it.value)
                        is StringResource -> sb.append(stringResource(it.resId, *it.args))
                        else -> Unit
                    }
                }
                sb.toString()
            }
        }
    }

    val isNotEmpty: Boolean
        get() {
            return when (this) {
                is DynamicString -> value.isNotEmpty()
                is StringResource -> true
                is MixedStrings -> values.isNotEmpty()
            }
        }
}
