package com.brabefen.luna.system.credential.entrycode

/** An entry code that could not be brought in line between the server and the lock; [code] tells the cause. */
class EntryCodeSyncException(message: String?, val code: Int) : Exception(message)
