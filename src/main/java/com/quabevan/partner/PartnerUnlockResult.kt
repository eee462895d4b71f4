/*
 * The outcome of an unlock: a stateless Success, or a Failure holding an error code and an
 * optional cause.
 */
package com.quabevan.partner

public sealed class PartnerUnlockResult {

    public data class Failure(
        public val errorCode: UnlockErrorCode,
        public val error: Throwable? = null
    ) : PartnerUnlockResult()

    public object Success : PartnerUnlockResult()
}
