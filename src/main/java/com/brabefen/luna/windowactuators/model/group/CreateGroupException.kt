/*
 * Group creation failures, each a singleton: a default case, or the group already existing.
 */
package com.brabefen.luna.windowactuators.model.group

sealed class CreateGroupException(message: String? = null) : Exception(message) {
    object DefaultException : CreateGroupException("DefaultException")
    object GroupAlreadyExistException : CreateGroupException("GroupAlreadyExistException")
}
