package com.brabefen.luna.orchestra.v1.util

/** A failure found before the server was asked; [errorCode] says which (the screen picks its message by it). */
class OrchestraViewModelError(val errorCode: Int) : OrchestraException("access request error $errorCode")
