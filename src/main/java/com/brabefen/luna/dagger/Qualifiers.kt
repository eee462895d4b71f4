package com.brabefen.luna.dagger

import javax.inject.Qualifier

/** Qualifies the [kotlinx.coroutines.CoroutineDispatcher] for blocking I/O work. */
@Qualifier
@Retention(AnnotationRetention.BINARY)
annotation class IODispatcher

/** Qualifies the [kotlinx.coroutines.CoroutineDispatcher] of the main thread. */
@Qualifier
@Retention(AnnotationRetention.BINARY)
annotation class MainDispatcher

/** Qualifies the [kotlinx.coroutines.CoroutineScope] that lives as long as the application. */
@Qualifier
@Retention(AnnotationRetention.BINARY)
annotation class ApplicationScope
