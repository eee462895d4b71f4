/*
 * Checks how OrchestraV2Repository turns failures into errors the screens handle, and how its
 * access-request calls behave against the cloud served by CloudApiRule. The first test passes
 * exceptions straight to the companion's toRepositoryError. The second signs an account up over
 * plain OkHttp and stores its token in LunaConfig, then calls the repository. It stops the server
 * partway through, so the last action has to fail.
 */
package com.brabefen.luna.orchestra.v1.repository

import com.brabefen.luna.network.http.BrabeFenAPIClientWrapper
import com.brabefen.luna.network.http.BrabeFenAPIRestAdapter
import com.brabefen.luna.orchestra.v1.util.OrchestraException
import com.brabefen.luna.standin.CloudApiRule
import com.brabefen.luna.system.LunaConfig
import com.brabefen.luna.utils.AuResult
import java.net.UnknownHostException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.HttpException
import retrofit2.Response

/** The access-request calls: what an answer or a failure of the cloud becomes for the screens. */
@RunWith(RobolectricTestRunner::class)
class OrchestraV2RepositoryTest {

    @get:Rule
    val server = CloudApiRule()

    @Test
    fun failuresBecomeRepositoryErrorsWithTheirCodeButCancellationPassesThrough() {
        // The cast to OrchestraRepositoryError means a mapping that returns any other type fails
        // with a ClassCastException rather than an assertion message.
        fun code(cause: Throwable) = (OrchestraV2Repository.toRepositoryError(cause) as OrchestraRepositoryError).code
        assertEquals(-1002, code(UnknownHostException("no network")))
        // This is a Retrofit HttpException built from a 500 response with an empty body.
        assertEquals(-1001, code(HttpException(Response.error<Any>(500, "".toResponseBody()))))
        // An exception of no other recognised kind maps to code 0.
        assertEquals(0, code(IllegalStateException()))
        val cancellation = CancellationException()
        // assertSame, not assertEquals: the cancellation must come back as the very object passed
        // in, not as an error wrapping it.
        assertSame(cancellation, OrchestraV2Repository.toRepositoryError(cancellation))
    }

    @Test
    fun noAccessRequestsIsAnEmptyListAndAFailedActionIsAnOrchestraException() = runBlocking {
        // The token from signing up is stored in LunaConfig before the repository is built, so the
        // calls below are made as that account.
        LunaConfig.getConfig().accessToken = signUp(server.baseUrl())
        val repository = OrchestraV2Repository(BrabeFenAPIClientWrapper(BrabeFenAPIRestAdapter.getAPI()))
        // A new account with no access requests gives a Success holding an empty list, not a
        // Failure.
        assertEquals(AuResult.Success(emptyList<Any>()), repository.loadAccessRequests())
        // An ID the cloud doesn't know comes back as a Failure result rather than a thrown
        // exception.
        assertTrue(repository.loadAccessRequest("unknown") is AuResult.Failure)

        // The server is gone: the screens catch the failure as an OrchestraException.
        server.stop()
        // denyAccessRequest throws instead of returning an AuResult. The AssertionError is reached
        // only if it returned normally.
        try {
            repository.denyAccessRequest("request")
            throw AssertionError("deny should fail without a server")
        } catch (e: OrchestraException) {
            // The failed connection to the stopped server maps to code 0 here, like the plain
            // IllegalStateException in the first test.
            assertEquals(0, (e as OrchestraRepositoryError).code)
        }
    }

    /** Signs an account up on the stand-in and returns its session token. */
    private fun signUp(root: String): String {
        // Signing up is a JSON POST to users with an email and a password.
        val request = Request.Builder().url(root + "users")
            .post("""{"email":"owner@example.com","password":"pw"}""".toRequestBody("application/json".toMediaType()))
            .build()
        // use closes the response. A missing token header becomes an empty string through orEmpty.
        return OkHttpClient().newCall(request).execute().use { it.header("x-access-token").orEmpty() }
    }
}
