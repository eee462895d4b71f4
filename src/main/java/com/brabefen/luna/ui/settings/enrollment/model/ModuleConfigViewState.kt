package com.brabefen.luna.ui.settings.enrollment.model

import android.content.Intent
import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * The steps of a lock's module enrollment screen. Each step names its lock; a step that can fail
 * carries the error that ended it, written by the view model that ran it.
 */
sealed class ModuleConfigViewState : Parcelable {
    abstract val lockId: String

    /** Why a step of the enrollment could not be completed. */
    enum class ModuleEnrollmentErrors {
        /** The lock could not be reached over Bluetooth, or refused the command. */
        BLE_ERROR,

        /** The cloud did not take or answer the change. */
        API_ERROR,
    }

    /** The choice between enrolling and unenrolling the lock's module. */
    @Parcelize
    data class ModuleEnrollmentOption(
        override val lockId: String,
        val moduleSerialNumber: String?,
        var error: ModuleEnrollmentErrors?,
    ) : ModuleConfigViewState()

    /** The module's settings: its enrollment and who manages the entry codes. */
    @Parcelize
    data class ModuleSettings(override val lockId: String) : ModuleConfigViewState()

    /** A step failed; [error] tells which kind of failure. */
    @Parcelize
    data class ErrorState(override val lockId: String, val error: ModuleEnrollmentErrors?) : ModuleConfigViewState()

    /** The lock reports no module fitted. */
    @Parcelize
    data class ModuleNotFound(override val lockId: String) : ModuleConfigViewState()

    /** The module is enrolled: what to do next. */
    @Parcelize
    data class ModuleEnrollmentInstruction(override val lockId: String, val moduleSerialNumber: String?) :
        ModuleConfigViewState()

    /** Enrolling the module fitted to the lock. */
    @Parcelize
    data class EnrollModule(override val lockId: String) : ModuleConfigViewState()

    /** Unenrolling the lock's module. */
    @Parcelize
    data class UnenrollModule(
        override val lockId: String,
        var error: ModuleEnrollmentErrors? = null,
    ) : ModuleConfigViewState()

    /** A help page opened over the enrollment screen. */
    @Parcelize
    data class LearnMore(override val lockId: String, val brandedIntent: Intent) : ModuleConfigViewState()

    /** The user asks to leave the enrollment. */
    @Parcelize
    data class UserQuitRequest(override val lockId: String) : ModuleConfigViewState()

    /** The enrollment screen closes. */
    @Parcelize
    data class Finish(override val lockId: String) : ModuleConfigViewState()

    /** The choice of who manages the lock's entry codes. */
    @Parcelize
    data class EntryCodeManagementOptions(override val lockId: String) : ModuleConfigViewState()

    /** Clearing the entry codes kept on the lock. */
    @Parcelize
    data class ClearEntryCodes(
        override val lockId: String,
        var error: ModuleEnrollmentErrors? = null,
    ) : ModuleConfigViewState()

    /** The guest list of the lock's house. */
    @Parcelize
    data class GuestListPage(override val lockId: String, val houseId: String) : ModuleConfigViewState()

    /** Connecting the enrolled module to Wi-Fi. */
    @Parcelize
    data class WifiSetupFlow(
        override val lockId: String,
        val moduleSerialNumber: String,
        val lockSerialNumber: String,
        val hasBridge: Boolean,
        val houseId: String,
    ) : ModuleConfigViewState()

    /** Creating the user's entry code on the lock. */
    @Parcelize
    data class CreateEntryCode(
        override val lockId: String,
        val lockSerialNumber: String,
        val houseId: String,
    ) : ModuleConfigViewState()
}
