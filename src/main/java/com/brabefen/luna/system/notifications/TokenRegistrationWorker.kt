package com.brabefen.luna.system.notifications

import android.content.Context
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.brabefen.luna.model.FcmTokenInfo
import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.android.EntryPointAccessors
import dagger.hilt.components.SingletonComponent

/**
 * Sends the push token to the cloud once the network is up, through its delegate (the token
 * itself, or the current one when the request names none).
 */
class TokenRegistrationWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    /** How the worker reaches its delegate in the app's graph. */
    @EntryPoint
    @InstallIn(SingletonComponent::class)
    interface DelegateEntryPoint {
        fun tokenRegistrationWorkerDelegate(): TokenRegistrationWorkerDelegate
    }

    override fun doWork(): Result =
        EntryPointAccessors.fromApplication(applicationContext, DelegateEntryPoint::class.java)
            .tokenRegistrationWorkerDelegate().createWork(inputData.getString(KEY_TOKEN), inputData.getString(KEY_DEBUG)).blockingGet()

    /** What started a registration, sent beside the token. */
    object DEBUG_FCM {
        const val SIGN_IN = "signIn"
    }

    companion object {
        private const val KEY_TOKEN = "token"
        private const val KEY_DEBUG = "debug"

        @JvmStatic
        fun createRequest(info: FcmTokenInfo): OneTimeWorkRequest =
            OneTimeWorkRequestBuilder<TokenRegistrationWorker>()
                .setInputData(Data.Builder().putString(KEY_TOKEN, info.token).putString(KEY_DEBUG, info.debug).build())
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build()
    }
}
