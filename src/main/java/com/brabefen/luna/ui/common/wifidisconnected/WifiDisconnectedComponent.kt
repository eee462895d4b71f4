/*
 * Shows a no-connection Compose screen in the given ComposeView and ties whether it is visible to
 * connectivity. checkHasInternetConnection sets the view's visibility from the current state. Once
 * the component is registered as a lifecycle observer, it calls onRefresh when connectivity
 * returns while that screen is still visible.
 */
package com.brabefen.luna.ui.common.wifidisconnected

import android.view.View
import androidx.compose.ui.platform.ComposeView
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.brabefen.luna.utils.NetworkConnectionListener

class WifiDisconnectedComponent(
    private val networkConnectionListener: NetworkConnectionListener,
    private val view: ComposeView,
    title: String,
    private val onRefresh: () -> Unit = {}
) : DefaultLifecycleObserver {

    init {
        view.setContent {
            WifiDisconnectedView(pageTitle = title, onRefresh = onRefresh)
        }
    }

    // Returns the current connection state and, as a side effect, hides the screen when connected
    // or shows it when not.
    fun checkHasInternetConnection(): Boolean {
        return networkConnectionListener.isCurrentlyConnected().also { connected ->
            view.visibility = if (connected) View.GONE else View.VISIBLE
        }
    }

    override fun onCreate(owner: LifecycleOwner) {
        super.onCreate(owner)
        networkConnectionListener.isConnectedLiveData.observe(owner, ::onConnectionChanged)
    }

    // Refreshes once the connection is back while the disconnected view is still shown.
    private fun onConnectionChanged(hasConnection: Boolean) {
        if (hasConnection && view.visibility == View.VISIBLE) {
            onRefresh.invoke()
        }
    }
}
