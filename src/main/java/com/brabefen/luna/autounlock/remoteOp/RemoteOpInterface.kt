package com.brabefen.luna.autounlock.remoteOp

/** Told how a remote (bridge or hub) unlock started by [RemoteOpFacade] ended. */
interface RemoteOpInterface {
    fun onOpSuccess()

    fun onOpFailure()
}
