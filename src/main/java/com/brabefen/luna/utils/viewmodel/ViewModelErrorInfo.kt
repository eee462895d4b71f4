package com.brabefen.luna.utils.viewmodel

/**
 * The error details shared by a failed result and the exception it carries.
 */
interface ViewModelErrorInfo {
    val operationType: OperationType
    val suplErrCode: Int
    val tag: Any?
    val error: ViewModelException
    val message: String?
    val cause: Throwable?
}
