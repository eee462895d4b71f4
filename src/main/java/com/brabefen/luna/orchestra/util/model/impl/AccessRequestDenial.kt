/*
 * Command that denies access: granted is fixed to false, while the lock id and description start
 * null and are marked with @Expose(serialize = false) to be left out of serialized JSON.
 */
package com.brabefen.luna.orchestra.util.model.impl

import com.brabefen.luna.orchestra.util.model.intf.AccessRequestCommand
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class AccessRequestDenial : AccessRequestCommand {
    @SerializedName("granted")
    override val granted: Boolean = false

    @Expose(serialize = false)
    override var lockId: String? = null

    @Expose(serialize = false)
    override var lockDescription: String? = null
}
