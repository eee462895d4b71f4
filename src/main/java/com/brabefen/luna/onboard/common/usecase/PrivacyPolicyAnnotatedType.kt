/*
 * Chooses which privacy message resource PrivacyMessageUseCase turns into linked text.
 */
package com.brabefen.luna.onboard.common.usecase

enum class PrivacyPolicyAnnotatedType {
    COMMON, ALERTS, BEFORE_USE
}
