package com.pelnetro.design.theme

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

/**
 * Steps grow by 4dp up to 32dp, then jump to 40, 48, 64, 80, 96 and 160.
 */
private val baseDimens = Dimens(
    pointToPoint = 4.dp,
    pointXSmall = 8.dp,
    pointSmall = 12.dp,
    pointNormal = 16.dp,
    pointMedium = 20.dp,
    pointLarge = 24.dp,
    pointXLarge = 28.dp,
    pointXXLarge = 32.dp,
    pointXXXLarge = 40.dp,
    pointXXXXLarge = 48.dp,
    pointXXXXXLarge = 64.dp,
    pointXXXXXXLarge = 80.dp,
    pointXXXXXXXLarge = 96.dp,
    pointXXXXXXXXLarge = 160.dp,
    buttonRoundedCornerSize = 8.dp
)

private val yaleChinaDimens = baseDimens.copy(
    buttonRoundedCornerSize = 2.dp
)

/**
 * 8.dp equals the base value, so this is identical to baseDimens.
 */
private val yaleGlobalDimens = baseDimens.copy(
    buttonRoundedCornerSize = 8.dp
)

private val gatemanGlobalDimens = baseDimens.copy(
    buttonRoundedCornerSize = 100.dp
)

fun defaultDimens() = baseDimens

/**
 * Always returns baseDimens, whatever DimenSpecification is in use.
 */
@Composable
fun dimens(): Dimens {
    return baseDimens
}

/**
 * Only buttonRoundedCornerSize varies between specifications.
 */
fun mainDimens(dimenSpecification: DimenSpecification) = when (dimenSpecification) {
    DimenSpecification.YALE_GLOBAL -> yaleGlobalDimens
    DimenSpecification.GATEMAN_GLOBAL -> gatemanGlobalDimens
    DimenSpecification.YALE_CHINA -> yaleChinaDimens
}
