/*
 * Places a button just before textRef's start, topGap below labelRef and bottomMargin above the
 * parent's bottom. Because both top and bottom are linked, it is centered vertically between those
 * anchors when there is room.
 */
package com.pelnetro.design.composables.banner

import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

internal class ButtonConstraint(
    private val textRef: ConstrainedLayoutReference,
    private val labelRef: ConstrainedLayoutReference,
) : (ConstrainScope) -> Unit {
    override fun invoke(scope: ConstrainScope) {
        with(scope) {
            bottom.linkTo(parent.bottom, margin = bottomMargin)
            end.linkTo(textRef.start)
            top.linkTo(labelRef.bottom, margin = topGap)
        }
    }
}
