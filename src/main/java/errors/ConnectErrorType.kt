package errors

import androidx.annotation.StringRes
import com.brabefen.luna.R

/** Why connecting a lock to one of the user's bridges or hubs failed, with the message shown for it. */
enum class ConnectErrorType(@StringRes val message: Int) {
    /** The bridge has as many devices as it can take. */
    ReachMaxConnections(R.string.wifi_setup_error_reach_maximum_connection),
    NetworkError(R.string.wifi_setup_error_network),
    /** The bridge or hub did not take the lock. */
    RegisterError(R.string.wifi_setup_error_cannot_connect_to_existing_bridge),
}
