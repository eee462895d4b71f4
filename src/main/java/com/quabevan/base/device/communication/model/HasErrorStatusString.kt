/*
 * Lets a type expose its status as a nullable raw string.
 */
package com.quabevan.base.device.communication.model

interface HasErrorStatusString {
    val status: String?
}
