package provisioning

import com.brabefen.luna.analytics.common.Event
import com.brabefen.luna.analytics.setup.bridge.model.BridgeBeginSetupWifiPage1Event
import com.brabefen.luna.analytics.setup.bridge.model.BridgeBeginSetupWifiPage2Event

/**
 * The events of a page of the Wi-Fi provisioning: its view (by the page's text), the time spent on it, and the
 * taps on its continue (by the button's text) and quit buttons.
 */
class ProvisionEvents(
    val pageViewEvent: (String) -> Event.PageViewEvent,
    val pageExitEvent: (Double) -> Event.DurationEvent,
    val continueClickEvent: (String) -> Event.ClickEvent,
    val quitClickEvent: Event.ClickEvent,
) {
    companion object {
        /** The bridge's introduction to its Wi-Fi setup, for a bridge that works on 2.4 GHz networks only. */
        val BridgeIntroNotSupport5GHZEvent = ProvisionEvents(
            BridgeBeginSetupWifiPage1Event::PageView,
            BridgeBeginSetupWifiPage1Event::PageDuration,
            BridgeBeginSetupWifiPage1Event::ContinueClick,
            BridgeBeginSetupWifiPage1Event.QuitClick,
        )

        /** The bridge's introduction to its Wi-Fi setup, for a bridge that also works on 5 GHz networks. */
        val BridgeIntroSupport5GHZEvent = ProvisionEvents(
            BridgeBeginSetupWifiPage2Event::PageView,
            BridgeBeginSetupWifiPage2Event::PageDuration,
            BridgeBeginSetupWifiPage2Event::ContinueClick,
            BridgeBeginSetupWifiPage2Event.QuitClick,
        )
    }
}
