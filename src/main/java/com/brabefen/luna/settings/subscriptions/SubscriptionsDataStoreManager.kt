package com.brabefen.luna.settings.subscriptions

import android.content.Context
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import dagger.hilt.android.qualifiers.ApplicationContext
import io.reactivex.Flowable
import io.reactivex.Single
import java.io.File
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.rx2.asFlowable
import kotlinx.coroutines.rx2.rxSingle

/**
 * Whether a user is still to be reminded of a lock's video subscription (the badge on the lock's
 * subscription entry): shown until the user has opened that entry once.
 */
@Singleton
class SubscriptionsDataStoreManager @Inject constructor(@ApplicationContext context: Context) {

    private val dataStore = PreferenceDataStoreFactory.create {
        File(context.filesDir, "datastore/subscriptions.preferences_pb")
    }

    fun getVisibilitySubscriptionRemindRx(userId: String, lockId: String): Flowable<Boolean> =
        dataStore.data.map { it[remindKey(userId, lockId)] ?: true }.distinctUntilChanged().asFlowable()

    fun setVisibilitySubscriptionRemindRx(userId: String, lockId: String): Single<Unit> =
        rxSingle { dataStore.edit { it[remindKey(userId, lockId)] = false }; Unit }

    private fun remindKey(userId: String, lockId: String) = booleanPreferencesKey("subscription_remind_${userId}_$lockId")
}
