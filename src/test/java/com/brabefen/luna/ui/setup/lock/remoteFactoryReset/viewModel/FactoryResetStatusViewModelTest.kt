/*
 * Checks that FactoryResetStatusViewModel, built from a server status response, offers as its
 * first active view the state that matches that status. A helper builds the response, reads the
 * view model's activeView value at once and unwraps it as a success. The single test passes each
 * of the three statuses through the helper and checks the state's type and the field it carries
 * over from the response.
 */
package com.brabefen.luna.ui.setup.lock.remoteFactoryReset.viewModel

import com.brabefen.luna.ui.setup.lock.remoteFactoryReset.model.FactoryResetStatus
import com.brabefen.luna.ui.setup.lock.remoteFactoryReset.model.FactoryResetStatusResponse
import com.brabefen.luna.ui.setup.lock.remoteFactoryReset.viewModel.FactoryResetStatusViewModel.CurrentViewState
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The remote factory reset status screen opens on the view that matches the server's status. */
@RunWith(RobolectricTestRunner::class)
class FactoryResetStatusViewModelTest {

    /**
     * The response gets fixed date and serial strings, so the pending and approved states can be
     * compared against them. The assertion fails the test if the first value is not a
     * ViewModelResult.Success.
     */
    private fun firstView(status: FactoryResetStatus): CurrentViewState {
        val response = FactoryResetStatusResponse(status, "2026-12-01T10:00:00Z", "L2FC1234")
        val result = FactoryResetStatusViewModel(response).activeView.value
        assertTrue(result is ViewModelResult.Success)
        return (result as ViewModelResult.Success).value
    }

    @Test
    fun eachStatusOpensItsView() {
        // The pending state keeps the response's date string; the cast fails the test if another
        // state was chosen.
        val pending = firstView(FactoryResetStatus.RESET_PENDING)
        assertEquals("2026-12-01T10:00:00Z", (pending as CurrentViewState.PendingState).date)

        // Denied carries no data, so assertSame checks that it is the one DeniedState object.
        assertSame(CurrentViewState.DeniedState, firstView(FactoryResetStatus.RESET_DENIED))

        // The approved state takes the response's serial as sn.
        val approved = firstView(FactoryResetStatus.RESET_APPROVED)
        assertEquals("L2FC1234", (approved as CurrentViewState.ApprovedState).sn)
    }
}
