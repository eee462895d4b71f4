/*
 * Wraps the activity's finish call as a no-argument function value.
 */
package com.brabefen.luna.windowactuators.group

internal class FinishActivityFunction(private val activity: RemoteGroupManagementActivity) : () -> Unit {

    override fun invoke() {
        activity.finish()
    }

}
