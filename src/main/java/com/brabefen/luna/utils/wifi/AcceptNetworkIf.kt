package com.brabefen.luna.utils.wifi

import android.net.Network

/** Whether a network the system offers for a request is the one wanted. */
fun interface AcceptNetworkIf {
    fun accept(network: Network): Boolean
}
