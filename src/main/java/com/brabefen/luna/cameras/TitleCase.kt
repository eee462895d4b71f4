package com.brabefen.luna.cameras

import java.util.Locale

/**
 * Each word with its first letter upper case and the rest lower case ("SEP" -> "Sep",
 * "MOTION DETECTED" -> "Motion Detected").
 */
fun String.toTitleCase(): String =
    split(" ").joinToString(" ") { word ->
        word.lowercase(Locale.getDefault()).replaceFirstChar { it.titlecase(Locale.getDefault()) }
    }

@JvmName("titleCaseOf")
fun toTitleCase(text: String): String = text.toTitleCase()
