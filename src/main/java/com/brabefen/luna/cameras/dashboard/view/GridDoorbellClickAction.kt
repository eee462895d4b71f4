/*
 * Grid variant that binds one doorbell to a click handler as a no-argument callback.
 */
package com.brabefen.luna.cameras.dashboard.view

import com.brabefen.luna.model.doorbell.Doorbell

class GridDoorbellClickAction(
    val onClick: (Doorbell) -> Unit,
    val doorbell: Doorbell
) : () -> Unit {
    override fun invoke() {
        onClick(doorbell)
    }
}
