/*
 * Groups the theme's Dp sizes into one value that MainTheme.dimens reads from a composition local;
 * every field except spacing250, which defaults to 250.dp, must be supplied.
 */
package com.pelnetro.design.theme

import androidx.compose.runtime.Immutable
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Immutable
data class Dimens(
    val spacing4: Dp,
    val spacing8: Dp,
    val spacing12: Dp,
    val spacing16: Dp,
    val spacing20: Dp,
    val spacing24: Dp,
    val spacing28: Dp,
    val spacing32: Dp,
    val spacing40: Dp,
    val spacing48: Dp,
    val spacing64: Dp,
    val spacing80: Dp,
    val spacing96: Dp,
    val spacing160: Dp,
    val buttonRoundedCornerSize: Dp,
    val spacing250: Dp = 250.dp,
) {

}
