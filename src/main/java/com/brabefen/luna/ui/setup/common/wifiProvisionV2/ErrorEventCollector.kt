/*
 * Turns view-model error events into navigation: on ShowError it waits 300 ms, then opens an ERROR
 * route that carries the error as JSON. Any other event does nothing here.
 */
package com.brabefen.luna.ui.setup.common.wifiProvisionV2

import androidx.navigation.NavHostController
import com.brabefen.luna.ui.setup.common.wifiProvisionV2.WifiProvisionV2ViewModel.Event
import com.brabefen.luna.ui.setup.setupWifi.WifiSetupError
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.json.Json

internal class ErrorEventCollector(private val navController: NavHostController) : FlowCollector<Event> {
    override suspend fun emit(event: Event) {
        when (event) {
            is Event.ShowError -> {
                delay(300)
                // The whole error travels in the route path, JSON-encoded after the ERROR/ prefix.
                navController.navigate("ERROR/${Json.encodeToString(WifiSetupError.serializer(), event.error)}")
            }
        }
    }
}
