/*
 * Pushes the ota_progress route onto the given controller's back stack.
 */
package com.brabefen.luna.cameras.onboarding

import androidx.navigation.NavHostController

internal fun OtaProgressNavigator(controller: NavHostController) {
    controller.navigate("ota_progress")
}
