/*
 * Builds a Connection for a Lock from a plain LockConnection, then wraps it in the decorator
 * classes the caller names. Array order is wrapping order, so the last decorator listed is
 * outermost and receives each call first.
 */
package com.quabevan.ble.connection

import com.quabevan.ble.connection.decorators.BackgroundSyncDecorator
import com.quabevan.ble.connection.decorators.PersistentConnectionDecorator
import com.quabevan.ble.connection.decorators.ReportOperationDecorator
import com.quabevan.model.Lock

/**
 * Select the appropriate connection to a lock, based on which decorators are active
 */
class ConnectionFactory {
    companion object {
        /**
         * Gives the same result as calling the decorator overload with an empty array.
         */
        fun createLockConnection(
            device: Lock
        ): Connection = LockConnection(device)

        fun createLockConnectionWithDecorators(
            device: Lock,
            decorators: Array<Class<out Connection>>
        ): Connection = createLockConnection(device, decorators = decorators)

        fun createLockConnection(
            device: Lock,
            decorators: Array<Class<out Connection>> = emptyArray()
        ): Connection {
            var connection: Connection = LockConnection(device)

            // Wrap the base connection in each requested decorator, in order
            for (connectionDecorator in decorators) {
                // A class that matches none of the three branches is skipped silently. A class
                // listed twice is applied twice, so Persistent, Persistent gives
                // Persistent(Persistent(LockConnection)).
                when (connectionDecorator) {
                    PersistentConnectionDecorator::class.java -> {
                        connection = PersistentConnectionDecorator(connection)
                    }

                    ReportOperationDecorator::class.java -> {
                        connection = ReportOperationDecorator(connection)
                    }

                    BackgroundSyncDecorator::class.java -> {
                        connection = BackgroundSyncDecorator(connection)
                    }
                }
            }

            return connection
        }
    }
}
