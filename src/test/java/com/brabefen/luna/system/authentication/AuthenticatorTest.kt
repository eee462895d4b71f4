/*
 * Builds an authenticator for one lock with the real API wrapper and checks how it reads a given
 * policy. With entry codes hidden and secure remote access off, viewing pins needs authentication
 * and a remote lock does not.
 */
package com.brabefen.luna.system.authentication

import androidx.test.core.app.ApplicationProvider
import com.brabefen.ble2.LockAction
import com.brabefen.luna.model.Lock
import com.brabefen.luna.model.policies.LockPolicyResponse
import com.brabefen.luna.network.http.BrabeFenAPIClientWrapper
import com.brabefen.luna.network.http.BrabeFenAPIRestAdapter
import com.brabefen.luna.utils.AuResult
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Whether an operation needs the user's device authentication follows the lock owner's policy. */
@RunWith(RobolectricTestRunner::class)
class AuthenticatorTest {

    private fun authenticator() = Authenticator(
        Lock("L1"), BrabeFenAPIClientWrapper(BrabeFenAPIRestAdapter.getAPI()), ApplicationProvider.getApplicationContext()
    )

    @Test
    fun eachOperationReadsItsOwnPolicySwitch() {
        val codesHidden = LockPolicyResponse(hideEntryCodes = true, secureRemoteAccess = false)
        val a = authenticator()

        // The two switches are set opposite, so each result shows which switch its operation
        // reads.
        assertEquals(AuResult.Success(true), a.evaluateAuthentication(AuthenticationOperation.ViewPins(), codesHidden))
        assertEquals(AuResult.Success(false), a.evaluateAuthentication(AuthenticationOperation.RemoteOperation(LockAction.LOCK), codesHidden))
    }
}
