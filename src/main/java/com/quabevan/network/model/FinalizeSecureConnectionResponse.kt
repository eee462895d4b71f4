/*
 * Holds two Long values and a slot number, each defaulting to zero; the class is open for
 * subclassing.
 */
package com.quabevan.network.model

open class FinalizeSecureConnectionResponse {
    var lRand1: Long = 0
    var lRand2: Long = 0
    var slot: Long = 0
}
