package com.quabevan.error

/** The plain properties of an SDK error code. */
class SdkErrorProperties<EK : BrabeFenError.ErrorKey, ES : BrabeFenError.ErrorSource>(
    private val key: EK,
    private val sources: List<ES>,
    private val description: String,
    private val userMessageAction: String
) : BrabeFenError.ErrorProperties<EK, ES> {
    override fun getErrorKey(): EK = key
    override fun getPossibleErrorSources(): List<ES> = sources
    override fun getDescription(): String = description
    override fun getUserMessageAction(): String = userMessageAction
}

/** Where an SDK error comes from. */
enum class SdkErrorSource : BrabeFenError.ErrorSource { SERVER, LOCK, APP }
