/*
 * Server error type that is an IllegalArgumentException, built with no message, a message, or a
 * code and message.
 */
package com.quabevan.network

open class ServerException : IllegalArgumentException {
    constructor() : super()

    constructor(message: String?) : super(message)

    constructor(code: Int, message: String) : super(message)
}
