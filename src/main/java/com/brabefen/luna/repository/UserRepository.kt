package com.brabefen.luna.repository

import com.brabefen.luna.model.User
import com.brabefen.luna.network.http.BrabeFenAPI
import com.brabefen.luna.utils.AuResult
import com.google.gson.JsonObject
import kotlinx.coroutines.rx2.await
import org.slf4j.LoggerFactory
import retrofit2.HttpException
import retrofit2.Response
import javax.inject.Inject
import javax.inject.Singleton

/** The signed-in user's account on the cloud: its details and its linked third-party accounts. */
@Singleton
class UserRepository @Inject constructor(private val api: BrabeFenAPI) {

    /** The signed-in user as the server knows it now; null when it can't be had. */
    suspend fun updateAndGetUserInfo(): User? = try {
        User(api.getCurrentUser().await())
    } catch (e: Exception) {
        LOG.error("Failed to fetch the user's info", e)
        null
    }

    /** Links the account of [type] that [code] proves, with the step token of a fresh sign-in. */
    suspend fun linkAccount(stepToken: String, type: String, code: String): AuResult<Unit> = result {
        api.linkAccount(type, stepToken, JsonObject().apply { addProperty("code", code) })
    }

    suspend fun delinkAccount(stepToken: String, type: String): AuResult<Unit> = result {
        api.delinkAccount(type, stepToken)
    }

    /** The platforms of the user's linked third-party accounts. */
    suspend fun getLinkedAccounts(): AuResult<Set<String>> = try {
        val response = api.getLinkedAccounts()
        val body = response.body()
        if (response.isSuccessful && body != null) AuResult.Success(body.toSet()) else AuResult.Failure(HttpException(response))
    } catch (e: Exception) {
        AuResult.Failure(e)
    }

    private suspend fun result(call: suspend () -> Response<JsonObject>): AuResult<Unit> = try {
        val response = call()
        if (response.isSuccessful) AuResult.Success(Unit) else AuResult.Failure(HttpException(response))
    } catch (e: Exception) {
        AuResult.Failure(e)
    }

    private companion object {
        val LOG = LoggerFactory.getLogger(UserRepository::class.java)
    }
}
