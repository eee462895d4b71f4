package com.brabefen.luna.utils.viewmodel

/**
 * Keeps the code a ViewModelException already carries; any other error has no supplemental code (0).
 */
object DefaultSupplementalErrorCodeMapper : (Throwable) -> Int {
    override fun invoke(error: Throwable): Int = (error as? ViewModelException)?.suplErrCode ?: 0
}
