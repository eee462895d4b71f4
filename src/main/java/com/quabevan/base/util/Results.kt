package com.quabevan.base.util

import com.github.michaelbull.result.Ok

private val unitOk = Ok(Unit)

/** The one successful result without a value. */
fun getOk(): Ok<Unit> = unitOk
