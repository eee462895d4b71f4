/*
 * Names each failure of the credential list flow as a singleton case of one sealed exception, each
 * with a fixed message. Loading the credentials, checking a slot, deleting and renaming each have
 * their own cases.
 */
package com.brabefen.luna.ui.settings.accessManagement.multicredential.model

/** What went wrong on the credential list screen; each case picks its own message. */
sealed class MultiCredentialException(message: String) : Exception(message) {
    /**
     * Each case is an object, so a when over MultiCredentialException can match them with is or by
     * identity and needs no else once all cases are listed.
     */
    object GetLockOrUserInfoError : MultiCredentialException("Lock or user not found")
    object GetMultiCredentialError : MultiCredentialException("Getting the credentials failed")
    object GetMultiCredentialServerError : MultiCredentialException("Server error getting the credentials")
    object GetMultiCredentialNetworkError : MultiCredentialException("Network error getting the credentials")
    /**
     * The slot check splits into a general, a server and a network failure, plus the two limit
     * cases below.
     */
    object CheckSlotError : MultiCredentialException("Checking the credential slot failed")
    object CheckSlotServerError : MultiCredentialException("Server error checking the credential slot")
    object CheckSlotNetworkError : MultiCredentialException("Network error checking the credential slot")
    /**
     * Running out of slots on the lock and running out of slots for this user and credential kind
     * are separate cases.
     */
    object CheckSlotForLockUpperLimitError : MultiCredentialException("The lock has no free credential slot")
    object CheckSlotForCredentialUpperLimitError : MultiCredentialException("The user has no free slot for this credential")
    object DeleteCredentialError : MultiCredentialException("Deleting the credential failed")
    object RenameCredentialError : MultiCredentialException("Renaming the credential failed")
}
