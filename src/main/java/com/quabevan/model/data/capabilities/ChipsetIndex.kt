package com.quabevan.model.data.capabilities

/**
 * Index positions for the chipset list
 */
object ChipsetIndex {
    /**
     * Positions count from 1, not 0: PRIMARY is 1 and QUINARY is 5.
     */
    const val PRIMARY = 1
    const val SECONDARY = 2
    const val TERTIARY = 3
    const val QUATERNARY = 4
    const val QUINARY = 5
}
