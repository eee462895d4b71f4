package com.pelnetro.design.composables.material3

/** The Material 3 top app bar variants BaseMaterial3TopBar can draw. */
enum class Material3TopBarType {
    Medium,
    CenterAligned
}
