package com.brabefen.luna.orchestra.util

/**
 * The brand the access-request screens are shown under.
 */
enum class AppBrand {
    GATEMAN
}
