package com.brabefen.luna.onboard.common

/**
 * A closed set of two outcomes, so an exhaustive when needs no else branch.
 */
sealed interface PhoneStatus {
    data object Valid : PhoneStatus
    data object NotValid : PhoneStatus
}
