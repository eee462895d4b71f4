/*
 * Checks that NewHubSetupViewModel turns an exception from its repository into a Failure in
 * viewState. The repository is a proxy that throws on every call, and the test waits up to 10
 * seconds for a Failure state to be published.
 */
package com.brabefen.luna.ui.setup

import com.brabefen.luna.alarms.data.AlarmRepository
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import java.lang.reflect.Proxy
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The hub setup's lookup of a serial number. */
@RunWith(RobolectricTestRunner::class)
class NewHubSetupViewModelTest {

    /** A cloud whose lookup throws, as on a parsing error. */
    private val repository = Proxy.newProxyInstance(
        AlarmRepository::class.java.classLoader, arrayOf(AlarmRepository::class.java)
    ) { _, _, _ -> throw IllegalStateException("bad reply") } as AlarmRepository

    @Test
    fun aLookupThatThrowsPublishesAFailure() = runBlocking {
        val viewModel = NewHubSetupViewModel(Dispatchers.IO, repository)
        viewModel.getDeviceSetupBySerialNumber("H1ABC123")
        // first suspends until a Failure appears; if none comes within 10,000 ms, withTimeout
        // throws and the test fails.
        withTimeout(10_000) { viewModel.viewState.first { it is ViewModelResult.Failure } }
        // This makes the runBlocking block yield Unit, since a JUnit test method must return void.
        Unit
    }
}
