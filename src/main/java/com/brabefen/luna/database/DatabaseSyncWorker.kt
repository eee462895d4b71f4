package com.brabefen.luna.database

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters

/**
 * The "databaseSyncTask" work: runs a database sync of the tables named by SYNC_TABLE_KEY (a
 * DatabaseSyncService.SYNC_TABLES mask) and succeeds when that sync reports success.
 */
class DatabaseSyncWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    override fun doWork(): Result {
        val tables = inputData.getInt(DatabaseSyncUtility.SYNC_TABLE_KEY, DatabaseSyncService.allTables())
        return try {
            if (DatabaseSyncProxy.performSync(applicationContext, tables).blockingGet()) Result.success() else Result.failure()
        } catch (e: RuntimeException) {
            Result.failure()
        }
    }
}
