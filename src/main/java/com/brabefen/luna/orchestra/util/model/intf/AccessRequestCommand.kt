package com.brabefen.luna.orchestra.util.model.intf

/**
 * The answer sent for an access request: granted or not, and for which lock.
 */
interface AccessRequestCommand {
    val granted: Boolean
    val lockId: String?
    val lockDescription: String?
}
