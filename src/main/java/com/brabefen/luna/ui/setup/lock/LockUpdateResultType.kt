/*
 * A closed set of update outcomes, parcelable so one can travel in fragment arguments. Each is a
 * stateless object, so its type alone picks the screen.
 */
package com.brabefen.luna.ui.setup.lock

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

sealed class LockUpdateResultType : Parcelable {
    @Parcelize
    object LockUpdateUnknownResult : LockUpdateResultType()

    @Parcelize
    object LockUpdateResultSuccess : LockUpdateResultType()

    @Parcelize
    object LockUpdateResultFailed : LockUpdateResultType()

    @Parcelize
    object LockUpModuleRegistrationFailed : LockUpdateResultType()

    @Parcelize
    object LockUpdateContactCustomerSupport : LockUpdateResultType()
}
