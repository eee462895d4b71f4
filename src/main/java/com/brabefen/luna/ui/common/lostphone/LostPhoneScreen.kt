/*
 * Shows a web page in a WebView inside a themed scaffold whose top bar closes the screen, and
 * links that page to a view model and a native login callback. The WebView is kept in a shared
 * holder so the back handler and the view-model event collector can reach it. Script events from
 * the view model run on the page, and page-finished callbacks go back to the view model. A
 * JavaScript interface named "android" forwards a WeChat login request, and a loading modal is
 * drawn while uiState reports loading.
 */
package com.brabefen.luna.ui.common.lostphone

import android.graphics.Bitmap
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material.Scaffold
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.brabefen.luna.R
import com.brabefen.luna.alarms.deviceSettings.BackHandler
import com.brabefen.luna.utils.collectOnLifecycle
import com.pelnetro.design.composables.PelneTroProgressSpinnerModal
import com.pelnetro.design.composables.PelneTroTopBar
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme
import kotlin.jvm.internal.Ref
import org.json.JSONObject
import org.slf4j.LoggerFactory

private val logger = LoggerFactory.getLogger("LostPhoneScreen")

@Composable
fun LostPhoneScreen(
    viewModel: LostPhoneViewModel,
    url: String,
    title: String,
    loginWithWeChat: () -> Unit,
    close: () -> Unit
) {
    // Plain holder that is not remembered. Both the AndroidView factory and its update block store
    // the WebView here so onBack and the event collector can reach it.
    val webViewRef = Ref.ObjectRef<WebView?>()
    // Starts false, so BackHandler is disabled on the first page. It is refreshed from canGoBack
    // at every page start.
    var isBackEnabled by remember { mutableStateOf(false) }
    // Steps back through the WebView's history while there is any, and closes the screen
    // otherwise. Before a WebView is stored, it only logs.
    val onBack: () -> Unit = {
        webViewRef.element?.also {
            if (it.canGoBack()) {
                it.goBack()
            } else {
                close()
            }
        } ?: run {
            logger.debug("WebView is null")
        }
    }

    val uiState by viewModel.uiState.collectAsStateWithLifecycle()

    BackHandler(enabled = isBackEnabled, onBack = { onBack() })
    // Each UpdateScriptToWebView payload is evaluated as JavaScript on the page. post runs it on
    // the view's thread, and an event that arrives while the holder is still empty is dropped.
    viewModel.eventFlow.collectOnLifecycle {
        when (it) {
            is LostPhoneViewModel.LostPhoneWebViewUiEvent.UpdateScriptToWebView -> {
                webViewRef.element?.also { webView ->
                    webView.post { webView.evaluateJavascript(it.data) {
                        logger.debug("Send data to H5 page")
                    } }
                }
            }
        }
    }

    MainTheme {
        Surface(
            modifier = Modifier
                .fillMaxSize()
                .systemBarsPadding(),
        ) {
            Scaffold(
                topBar = {
                    PelneTroTopBar(
                        title = title,
                        navIcon = Icons.XMARK.resId,
                        onNavClick = close
                    )
                },
            ) {
                AndroidView(
                    modifier = Modifier.padding(it),
                    factory = { context ->
                        WebView(context).apply {
                            layoutParams = ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT
                            )
                            webViewClient = object : WebViewClient() {

                                override fun onPageFinished(view: WebView?, url: String?) {
                                    super.onPageFinished(view, url)
                                    viewModel.onPageFinished()
                                }

                                // After moving from the first page to a second one, canGoBack is
                                // true. That enables BackHandler, so back returns to the first
                                // page instead of closing.
                                override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                                    isBackEnabled = view.canGoBack()
                                }
                            }

                            // JavaScript must be on for the bridge and for evaluated scripts. DOM
                            // storage is enabled and file access is disabled.
                            settings.apply {
                                layoutAlgorithm = WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING
                                javaScriptEnabled = true
                                allowFileAccess = false
                                domStorageEnabled = true
                            }

                            // The page posts JSON messages; a WeChat login request is forwarded
                            addJavascriptInterface(
                                JSBridge { data ->
                                    try {
                                        // A message without an "action" or "loginType" key, or one
                                        // that is not JSON, throws and is only logged. Only the
                                        // exact message {"action":"login","loginType":"wechat"}
                                        // triggers the login callback.
                                        val obj = JSONObject(data)
                                        val action = obj.getString("action")
                                        val loginType = obj.getString("loginType")

                                        if (action == "login" && loginType == "wechat") {
                                            loginWithWeChat()
                                        }
                                    } catch (e: Exception) {
                                        logger.debug("Fail to parse Json")
                                    }
                                },
                                "android"
                            )

                            // The URL is loaded once, when the view is created. A later change to
                            // url does not reload it.
                            loadUrl(url)
                            webViewRef.element = this
                        }
                    },
                ) { webView ->
                    webViewRef.element = webView
                }
            }
        }

        // The modal is placed after the Surface inside MainTheme, so it draws over the web
        // content.
        if (uiState.isLoading) {
            PelneTroProgressSpinnerModal(stringResource(R.string.loading_msg))
        }
    }
}
