/*
 * Models lock setup failures as exceptions; ServerError and CommonError carry a message string
 * resource, UniversalError leaves it null.
 */
package com.brabefen.luna.ui.setup.reskin.lock

import androidx.annotation.StringRes

sealed class LockSetupReskinnedError(@StringRes val errorContent: Int? = null) : Exception() {
    class ServerError(@StringRes errorContent: Int) : LockSetupReskinnedError(errorContent)
    object UniversalError : LockSetupReskinnedError()
    class CommonError(@StringRes errorContent: Int) : LockSetupReskinnedError(errorContent)
}
