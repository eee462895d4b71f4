/*
 * Serializable remote-config payload holding a nullable list of nullable version strings.
 */
package com.brabefen.luna.remoteconfig

import kotlinx.serialization.Serializable

@Serializable
data class DisableAccountSetupV2(
    val versions: List<String?>?
)
