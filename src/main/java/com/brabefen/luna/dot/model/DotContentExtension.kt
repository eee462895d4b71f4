package com.brabefen.luna.dot.model

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.core.os.BundleCompat
import androidx.core.content.IntentCompat
import java.time.Instant

/** Extra under which a [DotContent] travels in intents and argument bundles. */
const val DOT_CONTENT_EXTRA = "com.brabefen.luna.dot.DOT_CONTENT"

fun Intent.putDotContent(dotContent: DotContent?): Intent = putExtra(DOT_CONTENT_EXTRA, dotContent)

fun Bundle.putDotContent(dotContent: DotContent?) = putParcelable(DOT_CONTENT_EXTRA, dotContent)

fun Intent?.getDotContentFromActivityIntent(): DotContent? =
    this?.let { IntentCompat.getParcelableExtra(it, DOT_CONTENT_EXTRA, DotContent::class.java) }

fun Bundle?.getDotContent(): DotContent? =
    this?.let { BundleCompat.getParcelable(it, DOT_CONTENT_EXTRA, DotContent::class.java) }

/** Reads a Dot tap link (`…/dot?dotId=…&dotSerialNumber=…`); null when either value is missing. */
fun Uri.toDotContent(tapTime: Instant): DotContent? {
    val dotId = getQueryParameter("dotId")
    val serial = getQueryParameter("dotSerialNumber")
    if (dotId.isNullOrBlank() || serial.isNullOrBlank()) return null
    return DotContent(dotId, serial, tapTime)
}
