package com.brabefen.luna.utils.wifi

/** Why a request for a network gave none. */
enum class RequestErrorCode {
    /** No matching network came up in time. */
    UNAVAILABLE,

    /** A network came up but was not the one asked for. */
    REJECTED,

    /** The wait for the network was interrupted. */
    INTERRUPTED
}
