package com.pelnetro.design.composables.inputField

import androidx.compose.ui.text.input.TextFieldValue

/**
 * A rule an input field applies to each edit: an edit that a filter skips is rejected.
 */
interface InputFieldFilter {
    fun skip(value: TextFieldValue): Boolean
}

/**
 * Rejects an edit longer than maxLength characters.
 */
class MaxLengthFilter(val maxLength: Int) : InputFieldFilter {
    override fun skip(value: TextFieldValue) = value.text.length > maxLength
}

/**
 * Rejects an edit with any character that the pattern doesn't match.
 */
class AllowPatternFilter(val pattern: Regex) : InputFieldFilter {
    override fun skip(value: TextFieldValue) = value.text.any { !pattern.matches(it.toString()) }
}

/**
 * Rejects an edit that holds any match of the pattern.
 */
class DisallowPatternFilter(val pattern: Regex) : InputFieldFilter {
    override fun skip(value: TextFieldValue) = pattern.containsMatchIn(value.text)
}
