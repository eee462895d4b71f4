package com.quabevan.model.data.capabilities

import kotlin.reflect.KClass

/**
 * Lists all the objects in the sealed class Chipset.
 */
fun KClass<Chipset>.sealedObjectInstances(): Set<Chipset> {
    // This list is written out by hand, so a Chipset object added later is absent until listed
    // here. setOf iterates in this listing order.
    return setOf(
        Chipset.ARM,
        Chipset.BCM,
        Chipset.DLG,
        Chipset.HostCpu,
        Chipset.Nordic,
        Chipset.PKG,
        Chipset.Primary1005,
        Chipset.Primary1005153632770,
        Chipset.Primary1005153632772,
        Chipset.Primary1005481833027,
        Chipset.SD,
        Chipset.ST,
        Chipset.Secondary1005,
        Chipset.Secondary1005153632770,
        Chipset.Secondary1005153632772,
        Chipset.Secondary1005481833027,
        Chipset.TI,
        Chipset.UNKNOWN,
        Chipset.Yale,
        Chipset.YaleSt1,
        Chipset.YaleSt2
    )
}

/**
 * Extension function for Chipset class to retrieve all objects of the sealed class.
 *
 * @return A set containing all objects that are subtypes of the sealed class Chipset
 */
fun Chipset.Companion.sealedObjectInstances(): Set<Chipset> {
    // Delegates so both extensions always return the same members.
    return Chipset::class.sealedObjectInstances()
}
