/*
 * Builds the app's typography set by copying each style from FontStyles into the same-named slot
 * of MainTypography, with Material 3's default Typography attached as materialTypography.
 */
package com.pelnetro.design.theme

import androidx.compose.material3.Typography

/**
 * Delegates to mainTypography, so the default and the main set are built from the same styles.
 */
fun defaultTypography(): MainTypography = mainTypography()

/**
 * Each call constructs a new MainTypography; only materialTypography comes from outside
 * FontStyles.
 */
fun mainTypography(): MainTypography = MainTypography(
    displayLarge = FontStyles.displayLarge,
    displayMedium = FontStyles.displayMedium,
    headerLarge = FontStyles.headerLarge,
    headerMedium = FontStyles.headerMedium,
    headerSmall = FontStyles.headerSmall,
    labelLarge = FontStyles.labelLarge,
    labelMedium = FontStyles.labelMedium,
    labelSmall = FontStyles.labelSmall,
    paragraphLarge = FontStyles.paragraphLarge,
    paragraphMedium = FontStyles.paragraphMedium,
    paragraphSmall = FontStyles.paragraphSmall,
    paragraphExtraSmall = FontStyles.paragraphExtraSmall,
    dialogHeader = FontStyles.dialogHeader,
    dialogContent = FontStyles.dialogContent,
    dialogAction = FontStyles.dialogAction,
    materialTypography = Typography(),
)
