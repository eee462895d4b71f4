/*
 * Two outcomes for checking one password: not strong enough, or valid.
 */
package com.brabefen.luna.onboard.common

sealed interface SinglePasswordStatus {
    data object NotStrong : SinglePasswordStatus
    data object Valid : SinglePasswordStatus
}
