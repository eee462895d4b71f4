package com.brabefen.luna.utils

/** Where a scanned lock-family code leads: a smart lock's setup, or a matrix module's. */
enum class QRScanFlowType {
    SMART_LOCK_FLOW,
    MATRIX_MODULE_FLOW
}
