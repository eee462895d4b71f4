/*
 * Shows a URL in a full-screen WebView under a themed top bar, and sends back presses to the page
 * history first, closing only when there is none. The composable creates the WebView once through
 * AndroidView and keeps it in a shared reference so the back handler and top-bar arrow can reach
 * it. Whether the page has history is mirrored into Compose state, which turns the system back
 * handler on or off. The status bar color is applied once when the screen enters composition.
 */
package com.brabefen.luna.ui.common

import android.content.Context
import android.graphics.Bitmap
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Scaffold
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.viewinterop.AndroidView
import com.brabefen.luna.alarms.deviceSettings.BackHandler
import com.google.accompanist.systemuicontroller.rememberSystemUiController
import com.pelnetro.design.composables.PelneTroTopBar
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme
import kotlin.jvm.internal.Ref
import org.slf4j.LoggerFactory

private val logger = LoggerFactory.getLogger(ReSkinnedWebViewActivity::class.java)

@Composable
internal fun WebViewScreen(
    url: String,
    title: String,
    showBackIcon: Boolean,
    showCloseIcon: Boolean,
    statusBarColor: Int,
    onClose: () -> Unit = {},
) {
    // Adding a WebView inside AndroidView with layout as full screen
    val webViewRef = Ref.ObjectRef<WebView?>()
    val canGoBackState = remember { mutableStateOf(false) }
    // Reading the state value during composition means a change from onPageStarted recomposes the
    // screen and toggles the BackHandler.
    val canGoBack = getCanGoBack(canGoBackState)
    val onBack = { handleBack(webViewRef, onClose) }

    val systemUiController = rememberSystemUiController()

    // While disabled, for example on the first page where canGoBack is false, system back is not
    // intercepted and falls through to the enclosing handler.
    BackHandler(
        enabled = canGoBack,
        onBack = { onBack() },
    )
    // The Unit key runs this only on first composition, so a later statusBarColor change is not
    // applied.
    LaunchedEffect(Unit) {
        systemUiController.setStatusBarColor(Color(statusBarColor))
    }
    MainTheme {
        Surface(
            modifier = Modifier.fillMaxSize(),
        ) {
            Scaffold(
                topBar = {
                    PelneTroTopBar(
                        title = title,
                        navigationIcon = if (showBackIcon) Icons.ARROW_LEFT.resId else null,
                        onClickNavigation = onBack,
                        actionIcon = if (showCloseIcon) Icons.XMARK.resId else null,
                        onClickAction = onClose,
                    )
                },
                content = { paddingValues ->
                    AndroidView(
                        factory = { context -> createWebView(url, webViewRef, canGoBackState, context) },
                        modifier = Modifier.padding(paddingValues),
                        update = { webView -> storeWebView(webViewRef, webView) },
                    )
                },
            )
        }
    }
}

private fun getCanGoBack(stateHolder: MutableState<Boolean>): Boolean {
    return stateHolder.value
}

private inline fun setCanGoBack(
    stateHolder: MutableState<Boolean>,
    canGoBack: Boolean,
) {
    stateHolder.value = canGoBack
}

/**
 * Shared by the system back and the top-bar arrow: with history it steps the WebView back,
 * otherwise it calls onClose; with no stored WebView it only logs.
 */
private fun handleBack(
    webViewRef: Ref.ObjectRef<WebView?>,
    onClose: () -> Unit,
) {
    webViewRef.element?.let {
        if (it.canGoBack()) {
            it.goBack()
        } else {
            onClose()
        }
    } ?: run {
        logger.debug("webView is null")
    }
}

private fun createWebView(
    url: String,
    webViewRef: Ref.ObjectRef<WebView?>,
    canGoBackState: MutableState<Boolean>,
    context: Context,
): WebView {
    return WebView(context).apply {
        layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT,
        )

        // History is sampled when each page starts loading, so after moving from the first page to
        // a second, canGoBack becomes true and back presses stay inside the WebView.
        webViewClient = object : WebViewClient() {
            override fun onPageStarted(
                view: WebView,
                url: String?,
                favicon: Bitmap?,
            ) {
                setCanGoBack(canGoBackState, view.canGoBack())
            }
        }

        settings.apply {
            // * Fitting the webpage to screen
            layoutAlgorithm = WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING
            // Pinch zoom works without the on-screen zoom buttons.
            builtInZoomControls = true
            useWideViewPort = true
            displayZoomControls = false
            javaScriptEnabled = true // Security Risk?
            allowFileAccess = false // Security Risk?
        }

        // Load our webpage
        loadUrl(url)

        // Cache the webView instance
        webViewRef.element = this
    }
}

/**
 * Called from the update callback to put the existing WebView back into the freshly created
 * reference after a recomposition.
 */
private inline fun storeWebView(
    webViewRef: Ref.ObjectRef<WebView?>,
    webView: WebView,
) {
    webViewRef.element = webView
}
