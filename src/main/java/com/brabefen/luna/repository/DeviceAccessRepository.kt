/*
 * Grants, removes and changes a user's access to a device through BrabeFenAPIClientWrapper, and
 * returns each call as an RxJava Single. Each method sends its request from inside an rxSingle
 * block, so nothing reaches the server until something subscribes, and every new subscription
 * sends the call again. The AuResult that comes back is then reshaped in a map step: two methods
 * pass the response through, and two reduce it to a Boolean. The companion logger is the only
 * state the methods share.
 */
package com.brabefen.luna.repository

import com.brabefen.luna.constants.UserAccessLevel
import com.brabefen.luna.network.http.BrabeFenAPIClientWrapper
import com.brabefen.luna.ui.settings.accessManagement.model.AddUserAccessToResourcesRequest
import com.brabefen.luna.ui.settings.accessManagement.model.ResourceKind
import com.brabefen.luna.ui.settings.accessManagement.model.ResourceType
import com.brabefen.luna.ui.settings.accessManagement.model.UpdateUserAccessToResourcesRequest
import com.brabefen.luna.ui.settings.accessManagement.model.UserAccessResponse
import com.brabefen.luna.utils.AuResult
import io.reactivex.Single
import kotlinx.coroutines.rx2.rxSingle
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import javax.inject.Inject

/**
 * Wraps the suspend calls of BrabeFenAPIClientWrapper as RxJava Singles. A Failure result of the
 * calls that answer a response reaches the subscriber as its error (a Single carries no null); the
 * calls that answer a Boolean turn it into false, so their callers cannot tell why a call failed.
 */
class DeviceAccessRepository @Inject constructor(
    private val brabeFenAPIClientWrapper: BrabeFenAPIClientWrapper
) {
    @Deprecated("Use the coroutine version updateUserRoleForDevice in BrabeFenAPIClientWrapper")
    fun addUserAccessToResourceRx(
        deviceId: String,
        userId: String,
        resourceKind: ResourceKind,
        resourceType: ResourceType,
        type: UserAccessLevel
    ): Single<UserAccessResponse?> {
        return try {
            rxSingle {
                // The server gets the raw value fields of the kind and type and the level field of
                // the access level, not the enums themselves.
                val requestBody = AddUserAccessToResourcesRequest(resourceKind.value, resourceType.value, type.level)
                brabeFenAPIClientWrapper.addUserAccessToResource(deviceId, userId, requestBody)
            }
                .map { result ->
                    when (result) {
                        is AuResult.Success -> result.value
                        is AuResult.Failure -> throw result.error
                    }
                }
        } catch (e: Exception) {
            LOG.error("addUserAccessToResource error:${e}")
            Single.error(e)
        }
    }

    @Deprecated("Use the coroutine version updateUserRoleForDevice in BrabeFenAPIClientWrapper")
    fun deleteUserAccessToResourceRx(
        deviceId: String,
        userId: String
    ): Single<Boolean> {
        return try {
            rxSingle {
                // A Success whose message differs from "success" in any way, even only in case,
                // still maps to false, just like a Failure.
                brabeFenAPIClientWrapper.deleteUserAccessToResource(deviceId, userId)
            }
                .map {
                    // The server reports a successful removal with the message "success"
                    when (it) {
                        is AuResult.Success -> it.value.message == "success"
                        is AuResult.Failure -> false
                    }
                }
        } catch (e: Exception) {
            LOG.error("deleteUserAccessToResource error:${e}")
            Single.error(e)
        }
    }

    @Deprecated("Use the coroutine version updateUserRoleForDevice in BrabeFenAPIClientWrapper")
    fun updateUserAccessToResourceRx(
        deviceId: String,
        userId: String,
        userAccessLevel: UserAccessLevel,
        credentialId: String
    ): Single<UserAccessResponse?> {
        return try {
            rxSingle {
                // Only the new level goes in the body; the credential id goes to the wrapper as a
                // separate argument, next to the device and user ids.
                val requestBody = UpdateUserAccessToResourcesRequest(userAccessLevel.level)
                brabeFenAPIClientWrapper.updateUserAccessToResource(deviceId, userId, requestBody, credentialId)
            }.map { result ->
                when (result) {
                    is AuResult.Success -> result.value
                    is AuResult.Failure -> throw result.error
                }
            }
        } catch (e: Exception) {
            LOG.error("updateUserRoleForDevice error:${e}")
            Single.error(e)
        }
    }

    @Deprecated("Use the coroutine version updateUserRoleForDevice in BrabeFenAPIClientWrapper")
    fun updateUserRoleForDeviceRx(deviceId: String, userID: String, type: UserAccessLevel): Single<Boolean> {
        return try {
            rxSingle {
                // Only whether the result is a Success matters here; its value is dropped, so a
                // caller learns nothing beyond true or false.
                brabeFenAPIClientWrapper.updateUserRoleForDevice(deviceId, userID, type)
            }.map { result ->
                when (result) {
                    is AuResult.Success -> true
                    is AuResult.Failure -> false
                }
            }
        } catch (e: Exception) {
            LOG.error("updateUserRoleForDevice error:${e}")
            Single.error(e)
        }
    }

    companion object {
        /**
         * One logger serves the whole class and is named by its simple name; each catch block
         * writes to it before handing the exception on as Single.error.
         */
        val LOG: Logger = LoggerFactory.getLogger(DeviceAccessRepository::class.simpleName)
    }
}
