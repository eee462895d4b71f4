/*
 * Room access to alarm_user_credentials, whose rows are keyed by the pair of alarm and user. A row
 * can also be found by its credentials id, which is not part of that key.
 */
package com.brabefen.luna.database.alarm

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

/** The stored alarm credentials of users. */
@Dao
interface AlarmUserCredentialsDao {

    /**
     * Returns null when the user has no credentials on that alarm.
     */
    @Query("SELECT * FROM alarm_user_credentials WHERE alarmId = :alarmId AND userId = :userId")
    suspend fun getCredentials(alarmId: String, userId: String): AlarmUserCredentialsEntity?

    @Query("SELECT * FROM alarm_user_credentials WHERE credentialsId = :credentialId")
    suspend fun getCredentials(credentialId: String): AlarmUserCredentialsEntity?

    @Query("DELETE FROM alarm_user_credentials WHERE alarmId = :alarmId AND userId = :userId")
    suspend fun deleteCredentials(alarmId: String, userId: String)

    /**
     * REPLACE overwrites the row with the same alarm and user, so saving again updates the
     * credentials.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun saveAlarmUserCredentials(entity: AlarmUserCredentialsEntity)
}
