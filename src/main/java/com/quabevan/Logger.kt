package com.quabevan

/** The class-named loggers of the app code: SLF4J's, under this package's names (Java code takes them too). */
interface Logger : org.slf4j.Logger

object LoggerFactory {
    @JvmStatic
    fun getLogger(clazz: Class<*>): Logger = Slf4jLogger(org.slf4j.LoggerFactory.getLogger(clazz))

    @JvmStatic
    fun getLogger(name: String): Logger = Slf4jLogger(org.slf4j.LoggerFactory.getLogger(name))
}

private class Slf4jLogger(logger: org.slf4j.Logger) : Logger, org.slf4j.Logger by logger
