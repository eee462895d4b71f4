/*
 * Single-method callback that receives the CancellationStatus when an operation is canceled.
 */
package com.quabevan.partner

public fun interface CanceledOperationStatusListener {

    public fun onOperationCanceled(cancellationStatus: CancellationStatus)
}
