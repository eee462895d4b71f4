package com.brabefen.luna.ui.firstRun.signUpFlow

/**
 * Implemented by the activity hosting [EulaFragment]; told when the user agrees to the terms, and
 * whether they accept marketing offers.
 */
interface OnEulaAcceptedListener {
    fun onEulaAccepted(acceptOffers: Boolean)
}
