package com.brabefen.luna.orchestra.v1.request.screens

import androidx.navigation.NamedNavArgument

/** A destination whose route takes arguments: their declarations, and the path with values put in. */
interface Argumented {
    val navArgs: List<NamedNavArgument>

    fun pathWithArguments(argsMap: Map<String, String>): String
}
