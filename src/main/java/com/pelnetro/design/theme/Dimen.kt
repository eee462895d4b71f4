/*
 * Holds the theme's spacing and button corner sizes. One base Dimens set is copied into variants
 * that change only the button corner radius. mainDimens picks a variant by DimenSpecification,
 * while defaultDimens and dimens return the base set.
 */
package com.pelnetro.design.theme

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

private val baseDimens = Dimens(
    spacing4 = 4.dp,
    spacing8 = 8.dp,
    spacing12 = 12.dp,
    spacing16 = 16.dp,
    spacing20 = 20.dp,
    spacing24 = 24.dp,
    spacing28 = 28.dp,
    spacing32 = 32.dp,
    spacing40 = 40.dp,
    spacing48 = 48.dp,
    spacing64 = 64.dp,
    spacing80 = 80.dp,
    spacing96 = 96.dp,
    spacing160 = 160.dp,
    buttonRoundedCornerSize = 8.dp
)

private val yaleChinaDimens = baseDimens.copy(
    buttonRoundedCornerSize = 2.dp
)

/**
 * Copy keeps the base 8.dp, so this equals baseDimens in value.
 */
private val yaleGlobalDimens = baseDimens.copy(
    buttonRoundedCornerSize = 8.dp
)

private val gatemanGlobalDimens = baseDimens.copy(
    buttonRoundedCornerSize = 100.dp
)

fun defaultDimens() = baseDimens

/**
 * Reads nothing from composition and gives the same base set as defaultDimens.
 */
@Composable
fun dimens(): Dimens {
    return baseDimens
}

/**
 * The when covers every enum constant, so a new constant won't compile until it has a branch here.
 */
fun mainDimens(dimenSpecification: DimenSpecification) = when (dimenSpecification) {
    DimenSpecification.YALE_GLOBAL -> yaleGlobalDimens
    DimenSpecification.GATEMAN_GLOBAL -> gatemanGlobalDimens
    DimenSpecification.YALE_CHINA -> yaleChinaDimens
}
