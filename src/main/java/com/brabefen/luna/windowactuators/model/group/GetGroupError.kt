/*
 * Failure to load a group; the message is optional and null by default.
 */
package com.brabefen.luna.windowactuators.model.group

class GetGroupError(message: String? = null) : Exception(message)
