package com.brabefen.luna.ui.setup.common.wifiProvision.model

/** Where the signal test of a provisioned device stands. */
enum class TestSignalStatus {
    Fetching,
    GoodSignal,
    PoorSignal,
    NoNetwork;

    companion object {
        /** No test result yet, or one still coming or good: nothing to warn about when leaving. */
        @JvmStatic
        fun fetchingOrGoodSignals(status: TestSignalStatus?): Boolean =
            status == null || status == Fetching || status == GoodSignal
    }
}
