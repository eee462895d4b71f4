package com.brabefen.luna.model.keychain

/** Which layout the house list shows. */
enum class KeychainViewState {
    /** The list of houses. */
    HAS_HOUSES,

    /** No house: the older empty layout. */
    NO_HOUSES_OLD,

    /** No house: the empty view drawn with Compose. */
    NO_HOUSES,
}
