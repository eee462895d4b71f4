package com.brabefen.luna.utils

import com.bumptech.glide.load.model.GlideUrl

/**
 * An image URL whose cache key also holds [key] (the image's etag) when there is one, so a changed
 * image at the same URL is fetched again while an unchanged one comes from the cache. Without a URL
 * the load fails and the placeholder stays.
 */
class GlideUrlWithKey(url: String?, private val key: String?) : GlideUrl(url?.takeIf { it.isNotEmpty() } ?: NO_URL) {

    override fun getCacheKey(): String =
        key?.takeIf { it.isNotEmpty() }?.let { "${super.getCacheKey()}#$it" } ?: super.getCacheKey()

    private companion object {
        const val NO_URL = "about:blank"
    }
}
