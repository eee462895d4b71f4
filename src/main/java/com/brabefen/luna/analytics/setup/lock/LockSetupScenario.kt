/*
 * Names the lock setup analytics scenario. LockSetup is a single shared object whose attribute map
 * is created once and carries values across every use.
 */
package com.brabefen.luna.analytics.setup.lock

import com.brabefen.luna.analytics.common.CustomAttributeProvider
import com.brabefen.luna.analytics.common.Scenario
import com.brabefen.luna.analytics.constants.EventTrackingCustomizeAttributeKey

sealed class LockSetupScenario(
    override val name: String,
    override val customAttr: MutableMap<EventTrackingCustomizeAttributeKey, Any> = mutableMapOf(),
) : Scenario, CustomAttributeProvider {

    data object LockSetup : LockSetupScenario("lock_set_up")
}
