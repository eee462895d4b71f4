/*
 * Parcelable record of the setup outcome reported for Amazon, carried in intent extras and
 * navigation arguments. getResultEnum turns the free-form completion string into one of three
 * outcomes.
 */
package com.brabefen.luna.ui.setup.brabeFenAccessV2.amazon

import android.os.Parcelable

import java.util.Locale

import kotlinx.android.parcel.Parcelize

@Parcelize
data class SetupResultByAmazon(
    val completion: String,
    val error: String?,
    val state: String?,
    val appPackageName: String
): Parcelable {
    companion object {
        const val SUCCESS = "success"
        const val CANCELED = "canceled"
        const val FAILED = "failed"
    }

    /**
     * Completion is lowercased with Locale.US before matching. For example, "SUCCESS" gives
     * SUCCEEDED_BY_AMAZON, "Canceled" gives CANCELED_BY_AMAZON, and any other value, such as
     * "error", gives FAILED_BY_AMAZON.
     */
    fun getResultEnum() : ResultEnum {
        val value = completion.lowercase(Locale.US)
        return when (value) {
            SUCCESS -> ResultEnum.SUCCEEDED_BY_AMAZON
            CANCELED -> ResultEnum.CANCELED_BY_AMAZON
            else -> ResultEnum.FAILED_BY_AMAZON
        }
    }

    enum class ResultEnum {
        SUCCEEDED_BY_AMAZON,
        CANCELED_BY_AMAZON,
        FAILED_BY_AMAZON
    }
}
