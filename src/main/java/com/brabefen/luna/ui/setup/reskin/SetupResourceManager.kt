/*
 * Keeps a serial number and setup resources across recreation of a saved-state owner. The
 * constructor adds a lifecycle observer that, on ON_CREATE, registers this object as a provider
 * and reads back whatever it saved last time. The registry then calls saveState to bundle the
 * current field values.
 */
package com.brabefen.luna.ui.setup.reskin

import android.os.Bundle
import androidx.core.os.bundleOf
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.savedstate.SavedStateRegistry
import androidx.savedstate.SavedStateRegistryOwner
import com.brabefen.luna.model.SetupResourcesResponse
import com.brabefen.luna.utils.Compatibility

/**
 * Retains the serial number and setup resources in saved state
 */
class SetupResourceManager(registryOwner: SavedStateRegistryOwner) :
    SavedStateRegistry.SavedStateProvider {
    var setupResource: SetupResourcesResponse? = null
    /**
     * Both fields are overwritten on ON_CREATE, so values assigned earlier are lost and become
     * null when nothing was restored.
     */
    var serialNumber: String? = null

    override fun saveState(): Bundle = bundleOf(
        KEY_SERIAL_NUMBER to serialNumber,
        KEY_SETUP_RESOURCE to setupResource
    )

    init {
        // Reading restored state has to wait until the owner is created, because the registry
        // cannot be consumed before its state is restored.
        registryOwner.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event === Lifecycle.Event.ON_CREATE) {
                val savedStateRegistry = registryOwner.savedStateRegistry
                savedStateRegistry.registerSavedStateProvider(SETUP_RESOURCE_MANAGER, this)
                // Consuming removes the stored bundle, so a later ON_CREATE reads null.
                val savedState = savedStateRegistry.consumeRestoredStateForKey(SETUP_RESOURCE_MANAGER)
                serialNumber = savedState?.getString(KEY_SERIAL_NUMBER)
                setupResource = savedState?.let {
                    Compatibility.getParcelableCompat(
                        it,
                        KEY_SETUP_RESOURCE,
                        SetupResourcesResponse::class.java
                    )
                }
            }
        })
    }

    companion object {
        private const val KEY_SETUP_RESOURCE = "setup_resource"
        private const val KEY_SERIAL_NUMBER = "serial_number"
        /**
         * The registry allows only one provider per key, so registering a second manager on the
         * same owner fails.
         */
        private const val SETUP_RESOURCE_MANAGER = "setup_resource_manager"
    }
}
