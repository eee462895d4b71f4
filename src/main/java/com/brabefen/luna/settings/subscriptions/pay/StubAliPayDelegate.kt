/*
 * Implements AliPayDelegate with no-op behavior: it starts no payment and emits no results.
 */
package com.brabefen.luna.settings.subscriptions.pay

import android.app.Activity
import com.brabefen.luna.settings.subscriptions.model.AliPayResultType
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

class StubAliPayDelegate @Inject constructor() : AliPayDelegate {

    /**
     * Each read builds a new, never-emitting flow, so collectors simply wait and never see a
     * result.
     */
    override val aliPayResultFlow: SharedFlow<AliPayResultType>
        get() = MutableSharedFlow()

    override fun aliPayV2(context: Activity, orderInfo: String) = Unit

    override fun clear() = Unit
}
