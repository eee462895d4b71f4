/*
 * Open response model with a read-only packet string that starts out empty.
 */
package com.quabevan.network.model

open class BeginSecureConnectionResponse {
    val packet: String = ""
}
