package com.pelnetro.design.annotations

/** Marks design components whose form may still change; using one outside the design system warns. */
@RequiresOptIn(level = RequiresOptIn.Level.WARNING)
@Retention(AnnotationRetention.BINARY)
@Target(AnnotationTarget.FUNCTION, AnnotationTarget.CLASS)
annotation class ExperimentalPelneTroApi
