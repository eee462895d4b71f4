package com.quabevan.model.data.capabilities

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * A chip of a device, named by the id the cloud and the firmware updates use for it. Ids the app
 * does not know are [UNKNOWN].
 */
sealed class Chipset(val id: String) : Parcelable {

    @Parcelize
    data object ARM : Chipset("ARM")

    @Parcelize
    data object BCM : Chipset("BCM")

    @Parcelize
    data object DLG : Chipset("DLG")

    @Parcelize
    data object HostCpu : Chipset("HostCpu")

    @Parcelize
    data object Nordic : Chipset("Nordic")

    @Parcelize
    data object PKG : Chipset("PKG")

    @Parcelize
    data object Primary1005 : Chipset("Primary1005")

    @Parcelize
    data object Primary1005153632770 : Chipset("Primary1005153632770")

    @Parcelize
    data object Primary1005153632772 : Chipset("Primary1005153632772")

    @Parcelize
    data object Primary1005481833027 : Chipset("Primary1005481833027")

    @Parcelize
    data object SD : Chipset("SD")

    @Parcelize
    data object ST : Chipset("ST")

    @Parcelize
    data object Secondary1005 : Chipset("Secondary1005")

    @Parcelize
    data object Secondary1005153632770 : Chipset("Secondary1005153632770")

    @Parcelize
    data object Secondary1005153632772 : Chipset("Secondary1005153632772")

    @Parcelize
    data object Secondary1005481833027 : Chipset("Secondary1005481833027")

    @Parcelize
    data object TI : Chipset("TI")

    @Parcelize
    data object UNKNOWN : Chipset("UNKNOWN")

    @Parcelize
    data object Yale : Chipset("Yale")

    @Parcelize
    data object YaleSt1 : Chipset("YaleSt1")

    @Parcelize
    data object YaleSt2 : Chipset("YaleSt2")

    companion object {
        /** The chip whose id is [name], ignoring case; [UNKNOWN] for any other. */
        @JvmStatic
        fun convertStringToChipset(name: String): Chipset =
            sealedObjectInstances().firstOrNull { it.id.equals(name, ignoreCase = true) } ?: UNKNOWN

        @JvmStatic
        fun decode(chip: String): Chipset = convertStringToChipset(chip)
    }
}
