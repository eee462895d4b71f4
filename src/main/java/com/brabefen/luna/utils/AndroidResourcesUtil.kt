package com.brabefen.luna.utils

/** Checks on resource ids. */
object AndroidResourcesUtil {

    /**
     * Whether [resId] has the form of a resource id: a package byte and a type byte besides the entry (0, or a plain
     * number, has neither).
     */
    @JvmStatic
    fun isValidResourceId(resId: Int): Boolean =
        resId ushr 24 != 0 && (resId ushr 16) and 0xff != 0
}
