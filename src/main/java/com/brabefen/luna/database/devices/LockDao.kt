/*
 * Room access to the locks table, one row per lock id.
 */
package com.brabefen.luna.database.devices

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

/** The saved locks, one row per lock id. */
@Dao
interface LockDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun saveLock(lock: LockEntity)

    /**
     * LiveData that Room updates whenever the locks table changes.
     */
    @Query("SELECT * FROM locks WHERE id = :id")
    fun getSavedLock(id: String): LiveData<LockEntity>
}
