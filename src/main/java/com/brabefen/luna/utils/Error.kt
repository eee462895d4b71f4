/*
 * Closed set of error kinds that can travel in Parcelable bundles, each carrying a string resource
 * id for its default message.
 */
package com.brabefen.luna.utils

import android.os.Parcelable

import androidx.annotation.StringRes

import kotlinx.parcelize.Parcelize

sealed class Error(@StringRes val defaultMessageId: Int) : Parcelable {

    @Parcelize
    data object NetworkError : Error(com.quabevan.R.string.error_network)

    @Parcelize
    data object ServerError : Error(com.quabevan.R.string.error_server)

    @Parcelize
    data object UnknownError : Error(com.quabevan.R.string.error_unknown)
}
