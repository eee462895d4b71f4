/*
 * Places an element at the parent's top-start corner, offset down by topMargin and along the start
 * edge by startMargin; its end and bottom stay free.
 */
package com.brabefen.luna.ui.common.universal.setup

import androidx.compose.ui.unit.Dp
import androidx.constraintlayout.compose.ConstrainScope

class ConstrainTopAndStart(
    private val topMargin: Dp,
    private val startMargin: Dp
) : (ConstrainScope) -> Unit {
    override fun invoke(constrainAs: ConstrainScope) {
        with(constrainAs) {
            top.linkTo(parent.top, topMargin)
            start.linkTo(parent.start, startMargin)
        }
    }
}
