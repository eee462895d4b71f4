/*
 * Adapts a navigation controller into a plain callback that pops one back stack destination when
 * invoked.
 */
package com.brabefen.luna.settings.subscriptions

import androidx.navigation.NavHostController

class SubscriptionBackStackRef(private val receiver: NavHostController) : () -> Unit {
    override fun invoke() {
        navigateBack()
    }
    fun navigateBack() {
        receiver.popBackStack()
    }
}
