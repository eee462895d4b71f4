package com.brabefen.luna.dot.settings

import android.content.Intent
import android.net.Uri
import android.nfc.NfcAdapter
import androidx.test.core.app.ApplicationProvider
import com.brabefen.luna.Luna
import com.brabefen.luna.dot.model.DotData
import com.brabefen.luna.dot.onboarding.viewmodel.DotViewModel.DotPairingViewState
import com.brabefen.luna.dot.settings.viewmodel.DotSettingsViewModel
import com.brabefen.luna.dot.settings.viewmodel.DotSettingsViewModel.RenameRemoveScreenViewState
import com.brabefen.luna.standin.CloudApiRule
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.brabefen.luna.waitUntil
import kotlinx.coroutines.flow.StateFlow
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController

/**
 * A lock's Dot settings, as the lock settings open them: a Dot tapped after naming it is paired with the
 * lock in the cloud, then listed, renamed and removed; and the states of a refused pairing or call.
 */
@RunWith(RobolectricTestRunner::class)
class DotSettingsActivityTest {

    @get:Rule
    val cloud = CloudApiRule()

    private fun addLock(lockId: String) {
        // A lock is posted with only its id. The response is closed without checking its status.
        OkHttpClient().newCall(
            Request.Builder().url(cloud.baseUrl() + "locks")
                .post("""{"LockID":"$lockId"}""".toRequestBody("application/json".toMediaType())).build()
        ).execute().close()
    }

    private fun open(lockId: String): ActivityController<DotSettingsActivity> {
        // The app level is raised and the lock is stored before the activity is built. setup()
        // takes the activity through its lifecycle so that newIntent can later deliver taps.
        Luna.getApp().initToLevel(1)
        addLock(lockId)
        val intent = DotSettingsActivity.createIntent(ApplicationProvider.getApplicationContext(), lockId, true)
        return Robolectric.buildActivity(DotSettingsActivity::class.java, intent).setup()
    }

    /** The intent the phone sends a screen with foreground dispatch when a Dot's tag is tapped. */
    private fun tap(dotId: String) = Intent(NfcAdapter.ACTION_NDEF_DISCOVERED)
        .setData(Uri.parse("https://cloud.example/dot?dotId=$dotId&dotSerialNumber=SN-$dotId"))

    private fun <T> StateFlow<T>.settled(busy: (T) -> Boolean): T {
        // The value is polled until busy is false for it, then the value is read once more and
        // returned.
        waitUntil(500, 10) { !busy(value) }
        return value
    }

    private fun DotSettingsViewModel.listed(): ViewModelResult<List<DotData>>? {
        // getAssociatedDots starts a fetch, and the list result counts as settled once it is no
        // longer Processing.
        getAssociatedDots()
        return dotListResult.settled { it is ViewModelResult.Processing }
    }

    /**
     * Renaming and Removing are the in-flight states; any other state is a result.
     */
    private fun DotSettingsViewModel.renameRemoveSettled() =
        renameRemoveScreenViewState.settled { it == RenameRemoveScreenViewState.Renaming || it == RenameRemoveScreenViewState.Removing }

    @Test
    fun aTappedDotIsPairedListedRenamedAndRemoved() {
        val controller = open("lock-d")
        val model = controller.get().viewModel

        // The name is given first and the tap follows. The pairing state passes
        // ReadyForBackendPairing and settles on PairingSuccess, which carries that name.
        model.preparePairingScreenViewStateForUserInput("Front door")
        controller.newIntent(tap("dot-1"))
        assertEquals(DotPairingViewState.PairingSuccess("Front door"),
            model.dotPairingViewState.settled { it is DotPairingViewState.ReadyForBackendPairing })

        val listed = model.listed() as ViewModelResult.Success
        assertEquals(listOf(DotData("dot-1", "Front door")), listed.value)

        // The rename settles on RenamingSuccess with the new name, and the list then shows dot-1
        // under "Back door".
        model.updateDotInfo("dot-1", "Back door")
        assertEquals(RenameRemoveScreenViewState.RenamingSuccess("Back door"), model.renameRemoveSettled())
        assertEquals(listOf(DotData("dot-1", "Back door")), (model.listed() as ViewModelResult.Success).value)

        // After removal the lock lists no Dots.
        model.deleteDot("dot-1")
        assertEquals(RenameRemoveScreenViewState.RemovingSuccess, model.renameRemoveSettled())
        assertEquals(emptyList<DotData>(), (model.listed() as ViewModelResult.Success).value)
    }

    @Test
    fun tapsBeforeNamingAreIgnoredAndADotOfAnotherLockIsRefused() {
        // lock-other is added here, and open adds lock-d.
        addLock("lock-other")
        val controller = open("lock-d")
        val model = controller.get().viewModel

        // No name given yet: the tap is not taken.
        controller.newIntent(tap("dot-2"))
        // With no name given, the state is IgnoringNfcTap right away, so no wait is needed.
        assertEquals(DotPairingViewState.IgnoringNfcTap, model.dotPairingViewState.value)

        // The Dot is paired with another lock first.
        OkHttpClient().newCall(
            Request.Builder().url(cloud.baseUrl() + "locks/lock-other/dots/dot-2")
                .put("""{"name":"Shed"}""".toRequestBody("application/json".toMediaType())).build()
        ).execute().close()
        // dot-2 was put on lock-other by the PUT above. After a name and a tap, pairing settles on
        // LockAlreadyPairedError and lock-d still lists nothing.
        model.preparePairingScreenViewStateForUserInput("Gate")
        controller.newIntent(tap("dot-2"))
        assertEquals(DotPairingViewState.LockAlreadyPairedError,
            model.dotPairingViewState.settled { it is DotPairingViewState.ReadyForBackendPairing })
        assertEquals(emptyList<DotData>(), (model.listed() as ViewModelResult.Success).value)
    }

    @Test
    fun failedCallsShowTheirErrorStates() {
        val model = open("lock-d").get().viewModel

        // A Dot the lock does not have can't be removed.
        model.deleteDot("dot-unknown")
        assertEquals(RenameRemoveScreenViewState.RemovingError, model.renameRemoveSettled())

        cloud.stop()
        assertTrue(model.listed() is ViewModelResult.Failure)
        model.updateDotInfo("dot-1", "Porch")
        assertEquals(RenameRemoveScreenViewState.RenamingError("Porch"), model.renameRemoveSettled())
        model.preparePairingScreenViewStateForUserInput("Porch")
        // A null tap intent leaves the state at AcceptingNfcTap with the name just given.
        model.processTapPendingIntent(null)
        assertEquals(DotPairingViewState.AcceptingNfcTap("Porch"), model.dotPairingViewState.value)
    }
}
