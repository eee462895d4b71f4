package com.brabefen.luna.utils

import android.text.SpannableStringBuilder
import android.text.Spanned
import java.util.ArrayDeque

/**
 * Builds styled text: what is appended between [pushSpan] and its [popSpan] carries that span.
 * Spans nest; [build] gives the text with every popped span applied.
 */
class Truss {
    private val builder = SpannableStringBuilder()
    private val openSpans = ArrayDeque<Pair<Any, Int>>()

    fun append(text: String?): Truss = apply { builder.append(text) }

    fun append(text: CharSequence?): Truss = apply { builder.append(text) }

    fun append(c: Char): Truss = apply { builder.append(c) }

    /** Starts [span] at the current end of the text. */
    fun pushSpan(span: Any): Truss = apply { openSpans.push(span to builder.length) }

    /** Ends the most recently pushed span here; throws when none is open. */
    fun popSpan(): Truss = apply {
        val (span, start) = openSpans.pop()
        builder.setSpan(span, start, builder.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
    }

    /** The text so far; spans still open are not applied. */
    fun build(): CharSequence = SpannableStringBuilder(builder)
}
