package com.brabefen.luna.repository

import com.brabefen.luna.model.settings.lock.LockUserSettingsResponse
import com.brabefen.luna.utils.BrabeFenUtils
import com.google.gson.JsonObject
import io.reactivex.Single
import javax.inject.Inject

/** A user's own settings for a lock (motion alert, multi-point locking notification), kept in the cloud by name. */
class LockUserSettingsRepository @Inject constructor() {

    /** The user's setting [name] for the lock. */
    fun getLockUserSettingsRx(lockId: String, userId: String, name: String): Single<LockUserSettingsResponse> =
        BrabeFenUtils.getBrabeFenAPI().getLockUserSetting(lockId, userId, name)

    /** Turns the user's setting [name] for the lock on or off. */
    fun setBooleanLockUserSettingRx(lockId: String, userId: String, name: String, value: Boolean): Single<Unit> {
        val body = JsonObject().apply {
            add("settings", JsonObject().apply { add(name, JsonObject().apply { addProperty("state", value) }) })
        }
        return BrabeFenUtils.getBrabeFenAPI().setLockUserSetting(lockId, userId, name, body).map { }
    }
}
