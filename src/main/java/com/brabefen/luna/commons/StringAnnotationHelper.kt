/*
 * Loads a set of string resources once and joins them into one CharSequence on request. Inside
 * styled strings, each annotation tag becomes a span chosen by the supplied mapper.
 */
package com.brabefen.luna.commons

import android.content.Context
import android.text.Annotation
import android.text.ParcelableSpan
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.SpannedString
import androidx.annotation.StringRes

// utility class for annotating string with spannable annotation
class StringAnnotationHelper(
    ctx: Context,
    val annotationSpanMapper: (key: String, value: String?) -> ParcelableSpan?,
    @StringRes vararg markupStringIds: Int
) {

    /**
     * Fetched once at construction; getText keeps resource styling, including annotation tags, as
     * spanned text.
     */
    val texts = markupStringIds.asList().mapNotNull { markupStringId ->
        ctx.getText(markupStringId)
    }

    fun getAnnotated(): CharSequence {

        return SpannableStringBuilder().apply {
            texts.forEach { text ->

                if (text !is SpannedString) {
                    append(text)
                    return@forEach
                }

                // we are going to work on a spannable representation of the text that will be appended
                val spannable = SpannableString(text)
                text.getSpans(0, text.length, Annotation::class.java).forEach { annotation ->
                    val spanObj = annotationSpanMapper(annotation.key, annotation.value)
                    spanObj ?: return@forEach
                    spannable.setSpan(
                        spanObj,
                        text.getSpanStart(annotation),
                        text.getSpanEnd(annotation),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                }
                // Spans are set on a copy, so the cached resource text keeps its original spans
                // and getAnnotated can be called again.
                append(spannable)
            }
        }
    }
}
