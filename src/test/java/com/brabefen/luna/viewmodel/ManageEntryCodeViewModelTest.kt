/*
 * PUTs three credentials to the rule's cloud over plain OkHttp: PIN codes for U1 and U2 on LA, and
 * a FINGER code for U1 on LB. It then gives ManageEntryCodeViewModel a house holding both locks
 * and the user U1. It waits for the pin codes and checks that only LA remains, holding only U1's
 * code.
 */
package com.brabefen.luna.viewmodel

import com.brabefen.luna.Luna
import com.brabefen.luna.model.House
import com.brabefen.luna.model.Lock
import com.brabefen.luna.model.User
import com.brabefen.luna.standin.CloudApiRule
import com.brabefen.luna.waitUntil
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The access pages' shared entry codes: a user's codes of the current kind, on each lock of the house that holds one. */
@RunWith(RobolectricTestRunner::class)
class ManageEntryCodeViewModelTest {

    @get:Rule
    val cloud = CloudApiRule()

    /**
     * The helper sends a fixed pin with the LOAD command to the lock's credentials path for that
     * user. The call blocks, and the response is closed at once so no connection is held open.
     */
    private fun code(lockId: String, userId: String, type: String) {
        val body = """{"type":"$type","pin":"1234","command":"LOAD"}""".toRequestBody("application/json".toMediaType())
        OkHttpClient().newCall(Request.Builder().url(cloud.baseUrl() + "locks/$lockId/users/$userId/credentials").put(body).build())
            .execute().close()
    }

    @Test
    fun onlyTheUsersCodesOfTheKindAreLoaded() {
        Luna.getApp().initToLevel(1)
        code("LA", "U1", "PIN")
        code("LA", "U2", "PIN")
        // U1's only code on LB is a FINGER code, so LB has no code of the PIN kind and must drop
        // out of the result.
        code("LB", "U1", "FINGER")
        val model = ManageEntryCodeViewModel()
        model.setHouse(House("H", "Home").apply { locksMap = mutableMapOf("LA" to Lock("LA"), "LB" to Lock("LB")) })
        model.setUser(User("U1"))
        waitUntil { model.getPinCodes().value != null }

        // getPinCodes holds a wrapper whose own value is the map from locks to codes, hence the
        // two unwraps.
        val codes = model.getPinCodes().value!!.value!!
        assertEquals(listOf("LA"), codes.keys.map { it.getID() })
        assertEquals(listOf("U1"), codes.values.single().map { it.user.userID })
    }
}
