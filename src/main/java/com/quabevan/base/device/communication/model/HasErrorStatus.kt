/*
 * Lets a type expose a nullable ErrorStatus through its error property.
 */
package com.quabevan.base.device.communication.model

interface HasErrorStatus {
    val error: ErrorStatus?
}
