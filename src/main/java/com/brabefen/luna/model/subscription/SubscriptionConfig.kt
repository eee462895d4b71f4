package com.brabefen.luna.model.subscription

import kotlinx.serialization.Serializable

/**
 * A subscription plan a lock may take: its [id] (the subscription config id ordered) and [productCode],
 * what it is called ([title]) and includes ([tag] lines), its price ([amount] in [amountType]), how
 * long it runs and whether it is the [recommend]ed one.
 */
@Serializable
data class SubscriptionConfig(
    val id: String? = null,
    val productCode: String? = null,
    val title: String? = null,
    val amount: Float? = null,
    val amountType: String? = null,
    val duration: SubscriptionDuration? = null,
    val recommend: Boolean? = null,
    val tag: List<String?>? = null,
)
