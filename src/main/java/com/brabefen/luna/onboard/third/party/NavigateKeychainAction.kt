/*
 * Function object that forwards each invocation to the activity's keychain navigation, so screens
 * can take it as a plain callback.
 */
package com.brabefen.luna.onboard.third.party

class NavigateKeychainAction(
    private val activity: OnboardThirdPartyActivity
) : () -> Unit {
    override fun invoke() {
        navigateToKeychain()
    }

    private fun navigateToKeychain() {
        activity.navigateKeychain()
    }
}
