package com.brabefen.luna.promt.promo

/**
 * A promotional prompt shown to the user; analytics log it under its key.
 */
interface Promo {

    fun getPromoKey(): PromoKey

    /**
     * The name a promo is logged under.
     */
    class PromoKey(val key: String)
}
