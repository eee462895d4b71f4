package com.quabevan.base.util

/** Marks types whose subclasses are read by name (JSON, reflection) and must keep their names. */
interface KeepClasses
