package com.brabefen.luna.orchestra.v1.request.screens

/** A navigation destination known by its route path. */
interface Routeable {
    val path: String
}
