/*
 * Resolves paramClass from the concrete subclass's first supertype argument at construction, and
 * toString shows that class's simple name.
 */
package com.quabevan.base.device.communication.model

import com.quabevan.base.util.getSuperclassGenericTypeArgument

abstract class TypedParameterKey<out T : Any> {
	internal val paramClass: Class<out T> = javaClass.getSuperclassGenericTypeArgument(0)

	override fun toString(): String {
		return paramClass.simpleName
	}
}
