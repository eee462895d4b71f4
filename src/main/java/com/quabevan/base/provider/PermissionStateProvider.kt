package com.quabevan.base.provider

import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import androidx.lifecycle.Lifecycle
import com.quabevan.base.di.SdkDependency
import com.quabevan.base.model.PermissionStatus
import javax.inject.Inject
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map

class PermissionStateProvider @Inject constructor(
    @SdkDependency
    private val context: Context,
    private val processLifecycleProvider: ProcessLifecycleProvider
) {

    /**
     * Throws IllegalArgumentException for any other context.
     */
    init {
        require(context is Application) {
            "Application context is required"
        }
    }

    /**
     * Observes changes to a permission each time your app returns to
     * the foreground.
     *
     * If the permission has been granted, it emits [PermissionStatus.Granted],
     * otherwise it emits [PermissionStatus.Denied].
     *
     * ***When to call***: Call this flow only when needed for specific features.
     * Collect it alongside a feature's existing lifecycleScope or viewModelScope.
     * Emit values for only as long as the app’s process is in the foreground.
     *
     * @param permission The permission to check.
     * @return A flow that emits the state of the specified permission as it
     *   becomes available or unavailable.
     */
    fun observePermissionStatus(permission: String): Flow<PermissionStatus> =
        processLifecycleProvider.observeProcessLifecycle()
            .filter { lifecycleState ->
                lifecycleState.isAtLeast(Lifecycle.State.STARTED)
            }
            .map {
                // Checked only on lifecycle emissions at STARTED or above, so nothing is emitted
                // while the process is in the background. A change made in the background is seen
                // on the next return to the foreground.
                if (context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
                    PermissionStatus.Granted
                } else {
                    PermissionStatus.Denied
                }
            }
            .distinctUntilChanged()
}
