/*
 * Outcome of one registration: no error, the WA limit, the remote limit or a duplicate name.
 */
package com.brabefen.luna.windowactuators.model.setup

enum class SingleRegisterError {
    NONE,
    WA_LIMIT,
    REMOTE_LIMIT,
    DUPLICATE_NAME
}
