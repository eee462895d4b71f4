package com.brabefen.luna.ui.firstRun.onboarding

/**
 * Marks an Int that names the kind of device an onboarding flow sets up (the numeric codes that
 * OnboardingUtil maps to device types; 212 when no flow is given).
 */
@Retention(AnnotationRetention.SOURCE)
@Target(
    AnnotationTarget.TYPE,
    AnnotationTarget.FIELD,
    AnnotationTarget.PROPERTY,
    AnnotationTarget.VALUE_PARAMETER,
    AnnotationTarget.FUNCTION,
)
annotation class OnboardingType
