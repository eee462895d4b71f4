package com.pelnetro.design.composables

/**
 * Where an input field puts the cursor on its initial text: at the start, at the end, over the whole
 * text, or wherever the user leaves it.
 */
enum class CursorSelection {
    START,
    END,
    SELECT_ALL,
    ANY
}
