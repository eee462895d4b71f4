/*
 * Group assignment failure; the message is optional and defaults to null.
 */
package com.brabefen.luna.windowactuators.model.group

class AssignGroupError(message: String? = null) : Exception(message)
