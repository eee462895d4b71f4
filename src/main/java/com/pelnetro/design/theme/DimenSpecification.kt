/*
 * Lists the dimension variants that mainDimens maps to Dimens; @Keep shields them from shrinking.
 */
package com.pelnetro.design.theme

import androidx.annotation.Keep
import androidx.compose.runtime.Stable

@Keep
@Stable
enum class DimenSpecification {
    YALE_GLOBAL,
    GATEMAN_GLOBAL,
    YALE_CHINA
}
