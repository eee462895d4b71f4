/*
 * Logs, at debug level through the dashboard fragment's logger, the serial of each doorbell
 * emitted to it. Because it holds no state, this one object can serve every collection.
 */
package com.brabefen.luna.cameras.dashboard.view

import com.brabefen.luna.model.doorbell.Doorbell
import kotlinx.coroutines.flow.FlowCollector

object DoorbellUpdateLogger : FlowCollector<Doorbell> {
    override suspend fun emit(value: Doorbell) {
        logDoorbellUpdate(value)
    }
    private fun logDoorbellUpdate(doorbell: Doorbell) {
        CameraDashboardFragment.logger.debug("camera ${doorbell.serial} updated")
    }
}
