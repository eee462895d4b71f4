package com.brabefen.luna.ui.settings.user.userSettings

import com.brabefen.luna.model.captcha.RecaptchaExecuteAction
import com.brabefen.luna.model.captcha.RecaptchaHelper
import com.brabefen.luna.model.country.CountryCodeResponse
import com.brabefen.luna.network.http.BrabeFenAPI
import com.brabefen.luna.onboard.dto.LoginResponse
import com.brabefen.luna.onboard.dto.OnboardResendType
import com.brabefen.luna.utils.AuResult
import com.google.gson.Gson
import com.google.gson.JsonObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.IOException
import kotlinx.coroutines.rx2.await
import retrofit2.HttpException
import retrofit2.Response
import javax.inject.Inject
import javax.inject.Singleton

/**
 * The account calls of sign-in, sign-up and the profile: each answers [AuResult.Success] with the
 * server's answer, or [AuResult.Failure] with an [HttpException] for an error status or the error
 * that stopped the call.
 */
@Singleton
class UserSettingRepository @Inject constructor(private val api: BrabeFenAPI) {

    suspend fun login(identifierType: String, identifier: String, credential: String, installIDValue: String?): AuResult<LoginResponse> =
        result {
            api.signIn(account(identifierType, identifier, credential, installIDValue))
        }

    suspend fun signup(
        identifierType: String,
        identifier: String,
        credential: String,
        installIDValue: String?,
        regionCode: String,
        backupEmail: String?,
        appCode: String,
    ): AuResult<LoginResponse> = result {
        api.signUp(account(identifierType, identifier, credential, installIDValue).apply {
            addProperty("regionCode", regionCode)
            addProperty("backupEmail", backupEmail)
            addProperty("appCode", appCode)
        })
    }

    /** Sends a code to [identifier] for the step of [stepToken]; the answer holds the next step token. */
    suspend fun phoneValidation(
        stepToken: String,
        identifier: String,
        captchaHelper: RecaptchaHelper,
        isRequireCaptcha: Boolean,
        action: RecaptchaExecuteAction,
    ): AuResult<LoginResponse> = result {
        api.sendPhoneValidation(stepToken, JsonObject().apply { addProperty("value", identifier) })
    }

    suspend fun phoneValidation(
        stepToken: String,
        phoneNum: String,
        recaptchaHelper: RecaptchaHelper,
        requiredReCaptcha: Boolean,
    ): AuResult<LoginResponse> =
        phoneValidation(stepToken, phoneNum, recaptchaHelper, requiredReCaptcha, RecaptchaExecuteAction.LOGIN)

    /** Sends the code again, through [channel] (text message, WhatsApp or a voice call). */
    suspend fun phoneValidation(
        stepToken: String,
        phoneNum: String,
        recaptchaHelper: RecaptchaHelper,
        requiredReCaptcha: Boolean,
        channel: OnboardResendType,
    ): AuResult<LoginResponse> = result {
        api.sendPhoneValidation(stepToken, JsonObject().apply {
            addProperty("value", phoneNum)
            addProperty("channel", channel.name.lowercase())
        })
    }

    /** Sends a code to [identifier] (of [identifierType]: email, phone) for the step of [stepToken]; the answer holds the next step token. */
    suspend fun identifierValidation(
        identifierType: String,
        stepToken: String,
        identifier: String,
        recaptchaHelper: RecaptchaHelper,
        isRequireCaptcha: Boolean,
    ): AuResult<LoginResponse> = result {
        api.sendValidation(identifierType, stepToken, JsonObject().apply { addProperty("value", identifier) })
    }

    /** Checks the [code] sent to [identifier] for the step of [stepToken]: the answer holds the session or the next step's token. */
    suspend fun validateCode(stepToken: String, identifierType: String, identifier: String, code: String): AuResult<LoginResponse> = result {
        api.validateCode(identifierType, stepToken, JsonObject().apply {
            addProperty("value", identifier)
            addProperty("code", code)
        })
    }

    /** Checks the current password; the answer holds the step token of the password change. */
    suspend fun verifyPassword(password: String): AuResult<LoginResponse> = result {
        api.verifyPassword(JsonObject().apply { addProperty("password", password) })
    }

    /** A forgotten password: the answer holds the step of verifying the account of [identifier]. */
    suspend fun forgotPassword(identifierType: String, identifier: String): AuResult<LoginResponse> = result {
        api.forgotPassword(JsonObject().apply {
            addProperty("identifierType", identifierType)
            addProperty("identifier", identifier)
        })
    }

    suspend fun updatePassword(stepToken: String?, password: String): AuResult<JsonObject> = result {
        api.updatePassword(stepToken, JsonObject().apply { addProperty("password", password) })
    }

    /** True when the server took the new name. */
    suspend fun updateUserName(firstName: String?, lastName: String?): AuResult<Boolean> = try {
        val body = JsonObject().apply {
            addProperty("FirstName", firstName)
            addProperty("LastName", lastName)
        }
        AuResult.Success(api.updateUser(body).await().isSuccessful)
    } catch (e: Exception) {
        AuResult.Failure(e)
    }

    /** The step token of a change to the signed-in account's [identifier] (of [identifierType]). */
    suspend fun exchangeSessionForStepToken(identifier: String, identifierType: String): AuResult<LoginResponse> = result {
        api.exchangeSessionForStepToken(JsonObject().apply {
            addProperty("identifier", identifier)
            addProperty("identifierType", identifierType)
        })
    }

    /** The countries each onboarding flow is offered in, from the list file at [url] (not an API call). */
    suspend fun getCountriesByUrl(url: String): AuResult<CountryCodeResponse> = withContext(Dispatchers.IO) {
        try {
            OkHttpClient().newCall(Request.Builder().url(url).build()).execute().use { response ->
                val body = response.body
                if (response.isSuccessful && body != null) {
                    AuResult.Success(Gson().fromJson(body.charStream(), CountryCodeResponse::class.java))
                } else {
                    AuResult.Failure(IOException("Country list answered ${response.code}"))
                }
            }
        } catch (e: Exception) {
            AuResult.Failure(e)
        }
    }

    private fun account(identifierType: String, identifier: String, credential: String, installId: String?) =
        JsonObject().apply {
            addProperty("identifierType", identifierType)
            addProperty("identifier", identifier)
            addProperty("password", credential)
            addProperty("installId", installId)
        }

    private suspend fun <T : Any> result(call: suspend () -> Response<T>): AuResult<T> = try {
        val response = call()
        val body = response.body()
        if (response.isSuccessful && body != null) AuResult.Success(body) else AuResult.Failure(HttpException(response))
    } catch (e: Exception) {
        AuResult.Failure(e)
    }
}
