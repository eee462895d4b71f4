package com.brabefen.luna.database.sync

import com.google.gson.JsonObject

/**
 * The user's devices as collected in one pass before a sync: each lock's full JSON by lock id.
 * Empty until collected, so the sync then fetches each lock on its own.
 */
class UserDevices(val locks: Map<String, JsonObject>? = null)
