/*
 * Picks the API key and remote logger settings that fit the build flavor and, for keys, the API
 * root in use. Each public Context extension switches on BuildConfig.FLAVOR_TYPE and passes the
 * call to a private per-flavor helper. That helper looks the value up through
 * GetEncryptDataUtil.getKey with an EncryptedDataType tag. Key helpers match the root by exact
 * string equality, so any root not listed gets that flavor's production key. Logger base URLs are
 * fixed per region, while logger names and texts come from the same encrypted lookup.
 */
package com.brabefen.luna.utils

import android.content.Context
import com.brabefen.luna.BuildConfig
import com.brabefen.luna.EncryptedDataType
import com.brabefen.luna.GetEncryptDataUtil

/**
 * The when has no else, so it must name every FlavorType, and a new flavor fails to compile until
 * it is routed here. Example: a YALE build given the stage root returns YALE_STAGING_API_KEY.
 */
fun Context.getApiKey(currentApiRoot: String): String {
    return when (BuildConfig.FLAVOR_TYPE) {
        FlavorType.YALE -> getYaleApiKey(context = this, currentApiRoot = currentApiRoot)
        FlavorType.GATEMAN -> getGatemanApiKey(context = this, currentApiRoot = currentApiRoot)
        // The three China-side flavors share one path, and selectApiKey tells them apart again by
        // flavor.
        FlavorType.GATEMAN_CHINA, FlavorType.YALE_CHINA, FlavorType.PANPAN -> resolveApiKey(
            context = this,
            currentApiRoot = currentApiRoot
        )
    }
}

private fun resolveApiKey(
    context: Context,
    currentApiRoot: String
): String = selectApiKey(context = context, currentApiRoot = currentApiRoot)

/**
 * This is reached only from the China branch of getApiKey, so else stands for YALE_CHINA here; if
 * it were called from a YALE or GATEMAN build, it would also return the Yale China key.
 */
private fun selectApiKey(context: Context, currentApiRoot: String): String = when (BuildConfig.FLAVOR_TYPE) {
    FlavorType.GATEMAN_CHINA -> getGatemanChinaApiKey(context, currentApiRoot)
    FlavorType.PANPAN -> getPanpanApiKey(context, currentApiRoot)
    else -> getYaleChinaApiKey(context, currentApiRoot)
}

/**
 * Matching is exact, so the production root without its trailing slash equals no case and takes
 * the else branch, which also gives the production key. Each !! turns a null from getKey into a
 * NullPointerException.
 */
private fun getGatemanApiKey(context: Context, currentApiRoot: String): String = when (currentApiRoot) {
    "https://api-dev.vendor.example/" -> {
        GetEncryptDataUtil.getKey(context, EncryptedDataType.GATEMAN_DEV_API_KEY)!!
    }
    "https://api-stage.vendor.example/" -> {
        GetEncryptDataUtil.getKey(context, EncryptedDataType.GATEMAN_STAGING_API_KEY)!!
    }
    "https://api.vendor.example/" -> {
        GetEncryptDataUtil.getKey(context, EncryptedDataType.GATEMAN_PROD_API_KEY)!!
    }
    else -> {
        GetEncryptDataUtil.getKey(context, EncryptedDataType.GATEMAN_PROD_API_KEY)!!
    }
}

/**
 * China-side flavors share one CHINA_DEBUG_API_KEY for both the dev and stage roots, and use their
 * own key for production and for any other root.
 */
private fun getGatemanChinaApiKey(context: Context, currentApiRoot: String): String = when (currentApiRoot) {
    "https://api-dev.vendor.example/",
    "https://api-stage.vendor.example/" -> {
        GetEncryptDataUtil.getKey(context, EncryptedDataType.CHINA_DEBUG_API_KEY)!!
    }
    "https://api.vendor.example/" -> {
        GetEncryptDataUtil.getKey(context, EncryptedDataType.GATEMAN_CHINA_API_KEY)!!
    }
    else -> {
        GetEncryptDataUtil.getKey(context, EncryptedDataType.GATEMAN_CHINA_API_KEY)!!
    }
}

private fun getYaleApiKey(context: Context, currentApiRoot: String): String = when (currentApiRoot) {
    "https://api-dev.vendor.example/" -> {
        GetEncryptDataUtil.getKey(context, EncryptedDataType.YALE_DEV_API_KEY)!!
    }
    "https://api-stage.vendor.example/" -> {
        GetEncryptDataUtil.getKey(context, EncryptedDataType.YALE_STAGING_API_KEY)!!
    }
    "https://api.vendor.example/" -> {
        GetEncryptDataUtil.getKey(context, EncryptedDataType.YALE_PROD_API_KEY)!!
    }
    else -> {
        GetEncryptDataUtil.getKey(context, EncryptedDataType.YALE_PROD_API_KEY)!!
    }
}

private fun getYaleChinaApiKey(context: Context, currentApiRoot: String): String = when (currentApiRoot) {
    "https://api-dev.vendor.example/",
    "https://api-stage.vendor.example/" -> {
        GetEncryptDataUtil.getKey(context, EncryptedDataType.CHINA_DEBUG_API_KEY)!!
    }
    "https://api.vendor.example/" -> {
        GetEncryptDataUtil.getKey(context, EncryptedDataType.YALE_CHINA_API_KEY)!!
    }
    else -> {
        GetEncryptDataUtil.getKey(context, EncryptedDataType.YALE_CHINA_API_KEY)!!
    }
}

private fun getPanpanApiKey(context: Context, currentApiRoot: String): String = when (currentApiRoot) {
    "https://api-dev.vendor.example/",
    "https://api-stage.vendor.example/" -> {
        GetEncryptDataUtil.getKey(context, EncryptedDataType.CHINA_DEBUG_API_KEY)!!
    }
    "https://api.vendor.example/" -> {
        GetEncryptDataUtil.getKey(context, EncryptedDataType.PANPAN_API_KEY)!!
    }
    else -> {
        GetEncryptDataUtil.getKey(context, EncryptedDataType.PANPAN_API_KEY)!!
    }
}

/**
 * Unlike the API key lookups, this one does not depend on flavor or root and has no !! on the
 * result.
 */
fun Context.getDebugModeKey(): String {
    return GetEncryptDataUtil.getKey(this, EncryptedDataType.DEBUG_MODE_KEY)
}

/**
 * Yale and Gateman builds log to the global endpoint and the three China-side flavors to the other
 * one. getRemoteLoggerName and getRemoteLoggerText follow the same split, so a flavor moved in one
 * of these three must be moved in all.
 */
fun Context.getRemoteLoggerBaseUrl(): String {
    return when (BuildConfig.FLAVOR_TYPE) {
        FlavorType.YALE,
        FlavorType.GATEMAN -> getGlobalRemoteLoggerBaseUrl(this)
        FlavorType.GATEMAN_CHINA,
        FlavorType.YALE_CHINA,
        FlavorType.PANPAN -> getChinaRemoteLoggerBaseUrl(this)
    }
}

fun Context.getRemoteLoggerName(): String {
    return when (BuildConfig.FLAVOR_TYPE) {
        FlavorType.YALE,
        FlavorType.GATEMAN -> getGlobalLoggerAuthName(this)
        FlavorType.GATEMAN_CHINA,
        FlavorType.YALE_CHINA,
        FlavorType.PANPAN -> getChinaLoggerAuthName(this)
    }
}

fun Context.getRemoteLoggerText(): String {
    return when (BuildConfig.FLAVOR_TYPE) {
        FlavorType.YALE,
        FlavorType.GATEMAN -> getGlobalLoggerAuthText(this)
        FlavorType.GATEMAN_CHINA,
        FlavorType.YALE_CHINA,
        FlavorType.PANPAN -> getChinaLoggerAuthText(this)
    }
}

private fun getGlobalRemoteLoggerBaseUrl(context: Context): String {
    return "https://logger.vendor.example/"
}

private fun getChinaRemoteLoggerBaseUrl(context: Context): String {
    return "https://logger.vendor-alt.example/"
}

private fun getGlobalLoggerAuthName(context: Context): String {
    return GetEncryptDataUtil.getKey(context, EncryptedDataType.GLOBAL_LOGGER_AUTH_NAME)
}

private fun getGlobalLoggerAuthText(context: Context): String {
    return GetEncryptDataUtil.getKey(context, EncryptedDataType.GLOBAL_LOGGER_AUTH_TEXT)
}

private fun getChinaLoggerAuthName(context: Context): String {
    return GetEncryptDataUtil.getKey(context, EncryptedDataType.CHINA_LOGGER_AUTH_NAME)
}

private fun getChinaLoggerAuthText(context: Context): String {
    return GetEncryptDataUtil.getKey(context, EncryptedDataType.CHINA_LOGGER_AUTH_TEXT)
}
