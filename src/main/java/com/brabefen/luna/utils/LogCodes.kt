package com.brabefen.luna.utils

import org.slf4j.Logger

// The call form of Logger.logWarningCode / Logger.logErrorCode with the logger as first argument.

fun <T> logWarningCode(logger: Logger, errorCode: T, error: Throwable?) =
    logger.warn("warning-code=$errorCode; msg=${error?.message}", error)

fun <T> logErrorCode(logger: Logger, errorCode: T, error: Throwable?) =
    logger.error("error-code=$errorCode; msg=${error?.message}", error)
