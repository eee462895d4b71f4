package wrapper

import com.quabevan.base.device.communication.connection.ble.BleCommandContext

/**
 * The same BLE command context, except that commands run in it do not wait for their responses.
 */
class BleCommandContextWrapper(private val context: BleCommandContext) : BleCommandContext by context {
    override val ignoreResponse: Boolean
        get() = true
}
