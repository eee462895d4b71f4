package com.brabefen.luna.network.http

/**
 * The server's refusal of a lock's setup, with the kind it gives: 1 the lock is already owned, 2 no
 * device was found.
 */
class SmartLockSetupException(val errorType: Int, message: String? = null) : Exception(message)
