package com.brabefen.luna.ui.setup.lock

/** What the user chose on a firmware update's result screen; the update screen acts on it. */
sealed class LockUpdateResultClickAction {
    data object UpdateSuccessContinueClick : LockUpdateResultClickAction()
    data object UpdateFailedTryAgainClick : LockUpdateResultClickAction()
    data object UpdateFailedUpdateLaterClick : LockUpdateResultClickAction()
    data object UpdateFailedModuleRegistrationInstructionsClick : LockUpdateResultClickAction()
    data object UpdateFailedModuleRegistrationTryAgainClick : LockUpdateResultClickAction()
    data object UpdateCustomerCareRegistrationInstructionClick : LockUpdateResultClickAction()
    data object UpdateContactCustomerCareTryAgainClick : LockUpdateResultClickAction()
    data object UpdateUnknownAction : LockUpdateResultClickAction()
}
