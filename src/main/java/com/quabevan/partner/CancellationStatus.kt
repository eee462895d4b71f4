package com.quabevan.partner

/**
 * Contains stats of operation cancellation.
 *
 */
public enum class CancellationStatus {
    OK,
    INCONCLUSIVE;

    public companion object {

        /**
         * Determines cancellation status based on critical section flag.
         *
         * Had state was in critical section when operation was cancelled then we conclude state is
         * inconclusive. Otherwise we define that state is okay.
         */
        public fun fromCriticalSectionFlag(isInCriticalSection: Boolean): CancellationStatus {
            // Cancelling inside a critical section leaves the lock state unknown, so the result is
            // INCONCLUSIVE rather than OK.
            return if (isInCriticalSection) INCONCLUSIVE else OK
        }
    }
}
