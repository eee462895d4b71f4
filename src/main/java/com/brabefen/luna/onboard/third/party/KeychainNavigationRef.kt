/*
 * Callable that calls navigateKeychain on its held activity when invoked.
 */
package com.brabefen.luna.onboard.third.party

internal class KeychainNavigationRef(private val activity: OnboardThirdPartyActivity) : Function0<Unit> {
    override fun invoke() = activity.navigateKeychain()
}
