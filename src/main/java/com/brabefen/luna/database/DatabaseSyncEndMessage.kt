package com.brabefen.luna.database

/** Posted on the app's bus when a database sync has ended. */
class DatabaseSyncEndMessage
