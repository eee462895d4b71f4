package com.pelnetro.design.composables

/**
 * The two states of a design system checkbox.
 */
enum class CheckboxState {
    CHECKED,
    UNCHECKED
}
