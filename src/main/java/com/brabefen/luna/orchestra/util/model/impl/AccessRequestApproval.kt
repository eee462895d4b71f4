/*
 * Command that approves access to one lock: granted is fixed to true, and the lock id and location
 * text are supplied when it is constructed.
 */
package com.brabefen.luna.orchestra.util.model.impl

import com.brabefen.luna.orchestra.util.model.intf.AccessRequestCommand
import com.google.gson.annotations.SerializedName

class AccessRequestApproval(@SerializedName("lockID") override val lockId: String,
                            @SerializedName("lockLocation") override val lockDescription: String?) : AccessRequestCommand {
    @SerializedName("granted")
    override val granted: Boolean = true
}
