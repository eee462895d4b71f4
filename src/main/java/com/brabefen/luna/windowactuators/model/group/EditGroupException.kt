/*
 * Group edit failure; the sealed class has only the update case.
 */
package com.brabefen.luna.windowactuators.model.group

sealed class EditGroupException(message: String? = null) : Exception(message) {
    object UpdateGroupException : EditGroupException("UpdateGroupException")
}
