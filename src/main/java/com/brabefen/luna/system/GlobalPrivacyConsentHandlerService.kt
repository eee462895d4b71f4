/*
 * Runs app start-up work through the privacy-consent initiator callbacks, with its helpers
 * injected into fields. The no-consent path sets up analytics with the analytics helper, then
 * configures logging with the crash-reporting helper. It then starts doorbell stream services
 * through the app entry point, initializes remote operations and finally the video streaming SDK.
 */
package com.brabefen.luna.system

import android.content.Context
import android.util.Log
import com.brabefen.luna.Injector
import com.brabefen.luna.analytics.BaseAnalytic
import com.brabefen.luna.analytics.helper.AnalyticsHelper
import com.brabefen.luna.crashlytics.CrashlyticsHelper
import com.brabefen.luna.system.remote.RemoteOperationManager
import com.brabefen.luna.ui.videostreaming.XmVideoStreamingHelper
import com.brabefen.luna.utils.BrabeFenUtils
import com.quabevan.Logger
import com.quabevan.LoggerFactory
import javax.inject.Inject

class GlobalPrivacyConsentHandlerService @Inject constructor() : PrivacyConsentInitiatorDelegate {

    companion object {
        private val logger: Logger =
            LoggerFactory.getLogger(GlobalPrivacyConsentHandlerService::class.java)
    }

    @Inject
    lateinit var analyticsHelper: AnalyticsHelper

    @Inject
    lateinit var crashlyticsHelper: CrashlyticsHelper

    @Inject
    lateinit var videoStreamingHelper: XmVideoStreamingHelper

    override fun initWithPrivacyConsent(context: Context) {
        Log.d("GlobalPrivacyConsentHandlerService", "init with privacy consent")
    }

    /**
     * Needs field injection done first; any lateinit helper read before then throws.
     */
    override fun initWithoutPrivacyConsent(context: Context) {
        Log.d("GlobalPrivacyConsentHandlerService", "init without privacy consent")
        BaseAnalytic.init(analyticsHelper)
        BrabeFenUtils.configureLogback(context, 9, crashlyticsHelper)
        Injector.initAppEntryPoint().doorbellStreamServices()
        RemoteOperationManager.init()
        videoStreamingHelper.initSDK()
    }
}
