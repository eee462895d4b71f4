package com.quabevan.base.device.communication.model

/**
 * Returns `true` if this instance represents successful operation, meaning that [HasErrorStatus.error] of this instance is `null`
 */
val HasErrorStatus.isSuccess get() = error == null

/**
 * Executes [action] if operation failed
 *
 * Consumer can determine failure cause by inspecting lambda argument
 */
inline fun <T : HasErrorStatus> T.onFailure(action: (ErrorStatus) -> Unit): T {
    // Returning this unchanged lets onFailure and onSuccess be chained in either order, and action
    // runs at most once.
    error?.let(action)
    return this
}

/**
 * Executes [action] if operation was successful
 */
inline fun <reified T : HasErrorStatus> T.onSuccess(action: (T) -> Unit): T {
    if (error == null) action(this)
    return this
}
