/*
 * Defines a closed, parcelable set of states for a remote factory reset flow. Some states carry a
 * serial number, lock identifiers, a status response, or a nullable follow-up action from the
 * nested enums.
 */
package com.brabefen.luna.ui.setup.lock.remoteFactoryReset.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * Sealed, so a when over these states can be exhaustive without an else branch.
 */
sealed class RemoteFactoryResetStates : Parcelable {

    @Parcelize
    object UserTriedToQuit : RemoteFactoryResetStates()

    /**
     * Unlike its sibling classes, this is a data class, so equality compares serialNumber.
     */
    @Parcelize
    data class VerifySerialNumber(
        var serialNumber: String?
    ) : RemoteFactoryResetStates()

    @Parcelize
    object GeneralErrorHandler : RemoteFactoryResetStates()

    @Parcelize
    object FinishAndRestartSetup : RemoteFactoryResetStates()

    @Parcelize
    class TakeUserToLock(
        val serialNumber: String,
        val houseId: String,
        val lockId: String
    ) : RemoteFactoryResetStates()

    /**
     * The mutable, nullable action allows this state to be created without an action and given one
     * later.
     */
    @Parcelize
    class SerialNumberNotMatched(
        val serialNumber: String,
        var action: SerialNumberNotMatchedActions?
    ) : RemoteFactoryResetStates()

    @Parcelize
    class CurrentUserOwnerOfLock(
        val serialNumber: String,
        var action: CurrentUserOwnerOfLockAction?
    ) : RemoteFactoryResetStates()

    @Parcelize
    class SendResetRequest(
        val serialNumber: String,
        var action: SendResetRequestAction?
    ) : RemoteFactoryResetStates()

    @Parcelize
    class FactoryResetStatus(
        val factoryResetStatus: FactoryResetStatusResponse
    ) : RemoteFactoryResetStates()

    /**
     * These nested enums are not states themselves.
     */
    enum class SerialNumberNotMatchedActions {
        RESTART_SETUP,
        REENTER_SN,
    }

    enum class CurrentUserOwnerOfLockAction {
        TAKE_ME_TO_LOCK,
    }

    enum class SendResetRequestAction {
        SEND_REQUEST,
    }
}
