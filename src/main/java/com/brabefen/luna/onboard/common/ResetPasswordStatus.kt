package com.brabefen.luna.onboard.common

/**
 * A closed set of two outcomes, so an exhaustive when needs no else branch.
 */
sealed interface ResetPasswordStatus {
    data object Valid : ResetPasswordStatus
    data object NotMatch : ResetPasswordStatus
}
