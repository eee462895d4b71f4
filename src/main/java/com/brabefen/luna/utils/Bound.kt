package com.brabefen.luna.utils

/** How a rect is made square: by shrinking its longer side ([INNER]) or growing its shorter side ([OUTER]). */
enum class Bound {
    INNER,
    OUTER
}
