package com.quabevan

/** The class-named loggers of the app code are SLF4J's. */
typealias Logger = org.slf4j.Logger

typealias LoggerFactory = org.slf4j.LoggerFactory
