/*
 * Closed set of states a livestream connection can be in; because the class is sealed, a when over
 * it can cover every case without an else branch.
 */
package com.brabefen.luna.cameras.livestream

import androidx.compose.runtime.internal.StabilityInferred

@StabilityInferred(parameters = 1)
sealed class LiveStreamState {
    @StabilityInferred(parameters = 1)
    object Connected : LiveStreamState()

    @StabilityInferred(parameters = 1)
    object Connecting : LiveStreamState()

    /**
     * Ended defaults shouldFinishActivity to false, so Ended() and Ended(false) compare equal as
     * data objects.
     */
    @StabilityInferred(parameters = 1)
    data class Ended(val shouldFinishActivity: Boolean = false) : LiveStreamState()

    @StabilityInferred(parameters = 1)
    object Ending : LiveStreamState()

    @StabilityInferred(parameters = 1)
    data class Error(val message: String) : LiveStreamState()

    @StabilityInferred(parameters = 1)
    object Reconnecting: LiveStreamState()

    @StabilityInferred(parameters = 1)
    object WakingUp: LiveStreamState()
}
