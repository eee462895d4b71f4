/*
 * Content-type function that returns null for every item it gets.
 */
package com.brabefen.luna.iam

internal object DefaultContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
