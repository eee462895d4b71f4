package com.brabefen.luna.settings.subscriptions.vm

/** How a payment attempt ended unsuccessfully, or NONE. */
enum class ErrorPaymentType {
    FAILED,
    CANCELED,
    NONE,
}

/** The checkout step that failed on the server side. */
enum class ServerErrorType {
    CREATE_ORDER_ERROR,
    GET_PAYMENT_PARAMS_ERROR,
    CHECK_PAYMENT_STATUS_ERROR,
}

/** Where a payment was started from: the checkout itself, or a retry after a failure. */
enum class PaymentEntranceType {
    CHECKOUT,
    GETPARAMSERROR,
    FAILED,
    CANCELED,
}
