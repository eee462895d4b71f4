package com.brabefen.luna.ui.setup.setupWifi

import com.brabefen.luna.analytics.setup.bridge.model.BridgeTestWifiResultPage1

/** The bridge's signal test page events (a lock's own Wi-Fi test logs none). */
val TestSignalsTrackingEvent = AnalyzeSignalsTrackingEvent(
    pageView = BridgeTestWifiResultPage1::PageView,
    pageDuration = BridgeTestWifiResultPage1::PageDuration,
    continueClick = BridgeTestWifiResultPage1::ContinueClick,
    retestSignalsClick = BridgeTestWifiResultPage1::RetestSignalsClick,
    quitClick = BridgeTestWifiResultPage1.QuitClick,
)
