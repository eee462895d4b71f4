package com.brabefen.luna.constants

import android.os.Parcelable

import kotlinx.android.parcel.Parcelize

/**
 * Enum defining possible results for QR code scan based result states
 */
@Parcelize
enum class QrScanResultType : Parcelable {
    /**
     * Result for case where QR code for lock is scanned and successfully processed
     */
    RESULT_SUCCESS,

    /**
     * Result for case that processing QR code for lock is failed
     */
    RESULT_FAILED,

    /**
     * Result for case where Assure2 lock QR is scanned and successfully processed
     */
    RESULT_ASSURE2LOCK,

    /**
     * Result for case where QR code is scanned but processing cannot be done for it
     */
    RESULT_UNDEFINED
}
