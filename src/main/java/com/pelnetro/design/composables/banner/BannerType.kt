/*
 * Lists the four banner variants that choose banner colors and icons.
 */
package com.pelnetro.design.composables.banner

enum class BannerType {
    POSITIVE_BANNER,
    NEGATIVE_BANNER,
    WARNING_BANNER,
    NEUTRAL_BANNER
}
