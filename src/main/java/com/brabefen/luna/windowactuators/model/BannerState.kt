/*
 * Whether no banner shows, or one reporting success or failure.
 */
package com.brabefen.luna.windowactuators.model

enum class BannerState {
    NO_BANNER,
    BANNER_SUCCESS,
    BANNER_FAILURE
}
