/*
 * Forwards each string that page JavaScript passes to jsToAndroid to a supplied callback.
 */
package com.brabefen.luna.ui.common.lostphone

import android.webkit.JavascriptInterface

internal class JSBridge(private val onDataReceived: (String) -> Unit) {
    @JavascriptInterface
    fun jsToAndroid(data: String) {
        onDataReceived.invoke(data)
    }
}
