package com.brabefen.luna.utils

import com.brabefen.luna.BuildConfig

/** The China variants of the app, which have their own stores, regions and sign-up rules. */
fun isChinaApp(): Boolean = when (BuildConfig.FLAVOR_TYPE) {
    FlavorType.YALE_CHINA, FlavorType.GATEMAN_CHINA, FlavorType.PANPAN -> true
    else -> false
}
