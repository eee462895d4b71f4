package com.quabevan.base.model

/** Whether a runtime permission is granted. */
sealed interface PermissionStatus {
    data object Granted : PermissionStatus

    data object Denied : PermissionStatus
}
