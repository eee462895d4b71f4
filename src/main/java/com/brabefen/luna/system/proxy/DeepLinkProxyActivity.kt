package com.brabefen.luna.system.proxy

import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.brabefen.luna.Injector
import com.brabefen.luna.system.proxy.handler.DotTapHandler
import com.brabefen.luna.system.proxy.handler.LauncherDeepLinkHandler
import com.brabefen.luna.system.proxy.handler.OauthAppLinkHandler
import com.brabefen.luna.system.proxy.handler.OauthDeepLinkHandler
import com.brabefen.luna.system.proxy.handler.SettingsDeepLinkHandler
import com.brabefen.luna.system.proxy.handler.model.DeepLinkBundle
import com.brabefen.luna.system.proxy.handler.model.IDeepLinkHandler
import kotlinx.coroutines.launch
import org.slf4j.LoggerFactory

/**
 * Receives the app's deep links, hands each to the handler for its address, runs what the handler
 * asks for once it is done, and closes. Links no handler takes open the app's start screen.
 */
class DeepLinkProxyActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val uri = intent.data
        if (uri == null) {
            logger.warn("No deep link to handle")
            finish()
            return
        }
        lifecycleScope.launch {
            val bundle = DeepLinkBundle(intent, uri)
            handlerFor(uri).handleDeepLink(bundle)
            bundle.completionCallback?.invoke(this@DeepLinkProxyActivity)
            finish()
        }
    }

    companion object {
        private val logger = LoggerFactory.getLogger(DeepLinkProxyActivity::class.java)

        /**
         * The handler for a link, chosen by its host: `oauth` for a partner's authorization return,
         * `applink` for a partner's app link, `dot` for a Dot's tap (`luna://dot/dot?dotId=…`) and
         * `settings` for a settings page (`luna://settings/bridge?lockId=…`).
         */
        @JvmStatic
        fun handlerFor(uri: Uri): IDeepLinkHandler = when (uri.host) {
            "oauth" -> OauthDeepLinkHandler()
            "applink" -> OauthAppLinkHandler()
            "dot" -> DotTapHandler()
            "settings" -> SettingsDeepLinkHandler(Injector.getAppEntryPoint().lockRepository())
            else -> LauncherDeepLinkHandler
        }
    }
}
