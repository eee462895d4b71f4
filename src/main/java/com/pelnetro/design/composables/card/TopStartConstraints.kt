/*
 * Anchors an element to the parent's top-start corner. It is a stateless singleton, so every
 * caller shares one instance.
 */
package com.pelnetro.design.composables.card

import androidx.constraintlayout.compose.ConstrainScope

object TopStartConstraints : (ConstrainScope) -> Unit {
    override fun invoke(scope: ConstrainScope) {
        with(scope) {
            top.linkTo(parent.top)
            start.linkTo(parent.start)
        }
    }
}
