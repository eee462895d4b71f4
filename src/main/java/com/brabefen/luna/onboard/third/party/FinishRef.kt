/*
 * Callable that finishes the onboarding activity it holds when invoked.
 */
package com.brabefen.luna.onboard.third.party

internal class FinishRef(private val activity: OnboardThirdPartyActivity) : Function0<Unit> {
    override fun invoke() = activity.finish()
}
