package com.brabefen.luna.ui.main.house.activityFeed

import androidx.core.text.HtmlCompat
import com.quabevan.network.model.Event
import org.unbescape.html.HtmlEscape

/**
 * An event's title as the feed shows it: the cloud sends it HTML-escaped, with markup inside, so
 * it is unescaped first and its markup then rendered. An event without a title shows nothing.
 */
fun getPrettyUnescapeTitle(eventData: Event.EventData): CharSequence =
    eventData.title?.let { HtmlCompat.fromHtml(HtmlEscape.unescapeHtml(it), HtmlCompat.FROM_HTML_MODE_LEGACY) } ?: ""
