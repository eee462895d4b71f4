package com.brabefen.luna.system.proxy.handler.model

import android.content.Context
import android.content.Intent
import android.net.Uri

/**
 * A deep link being handled: the intent that carried it, its address, and what to run once the
 * handler is done (null when the handler found nothing to do).
 */
interface IDeepLinkBundle {
    val intent: Intent
    val uri: Uri
    var completionCallback: ((Context) -> Unit)?
}

class DeepLinkBundle(override val intent: Intent, override val uri: Uri) : IDeepLinkBundle {
    override var completionCallback: ((Context) -> Unit)? = null
}
