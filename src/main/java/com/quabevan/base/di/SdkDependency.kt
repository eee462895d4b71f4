package com.quabevan.base.di

import javax.inject.Qualifier

/** Marks the dependencies that the app hands to the device library, such as its application context. */
@Qualifier
@Retention(AnnotationRetention.BINARY)
annotation class SdkDependency
