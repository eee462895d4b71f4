/*
 * Reports the app brand, which is fixed to GATEMAN on every call.
 */
package com.brabefen.luna.orchestra.util

fun getAppBrand() : AppBrand {
     return AppBrand.GATEMAN
}
