/*
 * Tests three window-group view models: new group, edit group and remote group management. Each is
 * built through its Hilt factory with withCreationCallback, given the system, group or remote ids
 * it works on. Records are seeded and read back with plain HTTP calls to the rule's base URL. A
 * single HouseActivity, built lazily on first use, hosts the view models. Each action is followed
 * by await, which waits for the view state to move to a new answer that is not Processing.
 */
package com.brabefen.luna.windowactuators.group.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.test.core.app.ApplicationProvider
import com.brabefen.luna.Luna
import com.brabefen.luna.model.User
import com.brabefen.luna.standin.CloudApiRule
import com.brabefen.luna.system.LunaConfig
import com.brabefen.luna.ui.main.house.HouseActivity
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.brabefen.luna.waitUntil
import com.brabefen.luna.windowactuators.model.group.AssignGroupError
import com.brabefen.luna.windowactuators.model.group.CreateGroupException
import com.brabefen.luna.windowactuators.model.setup.WaSystemUserType
import dagger.hilt.android.lifecycle.withCreationCallback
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

/** Window groups: made from picked actuators, their devices changed, and a remote's buttons linked to one. */
@RunWith(RobolectricTestRunner::class)
class WindowGroupViewModelsTest {

    @get:Rule
    val server = CloudApiRule()

    /**
     * A null json sends no body, as used for GET. The call runs synchronously, `use` closes the
     * response, and `!!` throws if the response has no body.
     */
    private fun send(method: String, path: String, json: String? = null): String {
        val body = json?.toRequestBody("application/json".toMediaType())
        val request = Request.Builder().url(server.baseUrl() + path).method(method, body).build()
        return OkHttpClient().newCall(request).execute().use { it.body!!.string() }
    }

    /**
     * Lazy, so the activity is built only when the first view model is asked for, after the test
     * has seeded its records.
     */
    private val activity by lazy {
        LunaConfig.getConfig().accessToken = "token-1"
        Luna.getApp().initToLevel(1)
        User.setCurrentUser(User("user-1"))
        val intent = HouseActivity.createIntent(ApplicationProvider.getApplicationContext(), "house-7")
        Robolectric.buildActivity(HouseActivity::class.java, intent).setup().get()
    }

    /**
     * The extras carry the creation callback to the factory. The key is the class, so each
     * view-model type has one instance per activity.
     */
    private inline fun <reified VM : ViewModel> viewModel(extras: CreationExtras): VM =
        ViewModelProvider(activity.viewModelStore, activity.defaultViewModelProviderFactory, extras)[VM::class.java]

    /** The next answer after [previous] that is not a progress report. */
    private fun <T> StateFlow<ViewModelResult<T>>.await(previous: ViewModelResult<T>? = value): ViewModelResult<T> {
        // Compares by reference against the value held when await was called (the default), and
        // skips Processing, so only a fresh answer ends the wait.
        val answered = { state: ViewModelResult<T> -> state !== previous && state !is ViewModelResult.Processing }
        waitUntil(tries = 1500) { answered(value) } // a loaded machine's answer can take several seconds
        return value.let { it.takeIf(answered) ?: throw AssertionError("no answer: $it") }
    }

    /**
     * Three actuators: Kitchen at location l2, and Hall and Hall 2 both at location l1 (Hall).
     */
    private fun actuators() = send("PUT", "wasystems/S1/devices", """{"hubs":[],"remotes":[],"actuators":[
        {"actuatorID":"A1","systemID":"S1","name":"Kitchen","location":{"locationId":"l2","locationName":"Kitchen"}},
        {"actuatorID":"A2","systemID":"S1","name":"Hall","location":{"locationId":"l1","locationName":"Hall"}},
        {"actuatorID":"A3","systemID":"S1","name":"Hall 2","location":{"locationId":"l1","locationName":"Hall"}}]}""")

    @Test
    fun aNewGroupIsMadeOfThePickedActuatorsAndATakenNameIsRefused() {
        actuators()
        send("PUT", "wasystems/S1/groups", """[{"groupID":"G0","groupName":"Upstairs"}]""")
        val model: NewWindowGroupViewModel = viewModel(activity.defaultViewModelCreationExtras
            .withCreationCallback<NewWindowGroupViewModelFactory> { it.create("S1") })
        model.getGroupListData()
        val list = ((model.viewState.await() as ViewModelResult.Success).value as NewWindowGroupViewModel.ViewState.WindowActuatorListData).list
        // By location, each location's header over its first actuator.
        assertEquals(listOf("Hall", "Hall 2", "Kitchen"), list.map { it.actuator.actuatorName })
        assertEquals(listOf(true, false, true), list.map { it.isShownLocationName })

        // The item is marked directly on the list entry, and notifyCheckBoxState then reports the
        // state for one of the three picked.
        list[0].isSelected = true
        model.notifyCheckBoxState()
        assertEquals(NewWindowGroupViewModel.ViewState.CheckBoxState(false, true), (model.viewState.value as ViewModelResult.Success).value)

        model.setGroupListDataAndName("upstairs")
        // "upstairs" is refused against the existing "Upstairs", so the name check ignores case.
        assertEquals(CreateGroupException.GroupAlreadyExistException, (model.viewState.await() as ViewModelResult.Failure).cause)

        model.setGroupListDataAndName("Living room")
        assertEquals(NewWindowGroupViewModel.ViewState.CreateGroupSuccess, (model.viewState.await() as ViewModelResult.Success).value)
        val groups = send("GET", "wasystems/S1/groups")
        // The new group holds only A2, the Hall actuator picked at index 0. The response body is
        // the assertion message, so a failure shows what the server stored.
        assertTrue(groups, groups.contains("\"groupName\":\"Living room\"") && groups.contains("\"actuatorIDs\":[\"A2\"]"))
    }

    @Test
    fun aGroupsDevicesAreItsActuatorsAndSavingKeepsTheNewChoice() {
        actuators()
        // G1 starts with A1 and A3, and A2 is left out.
        send("PUT", "wasystems/S1/groups", """[{"groupID":"G1","groupName":"Front","actuatorIDs":["A1","A3"]}]""")
        val model: EditWindowGroupViewModel = viewModel(activity.defaultViewModelCreationExtras
            .withCreationCallback<EditWindowGroupViewModelFactory> { it.create("S1", "G1") })
        model.getGroupListData()
        val data = (model.viewState.await() as ViewModelResult.Success).value as EditWindowGroupViewModel.ViewState.WindowActuatorListData
        // Rows are ordered Hall, Hall 2, Kitchen, by location and then by name. Only the group's
        // two actuators come selected, so not all devices are selected.
        assertEquals(listOf("A2" to false, "A3" to true, "A1" to true), data.list.map { it.actuator.ID to it.isSelected })
        assertEquals(false, data.isAllDevicesSelected)

        model.selectAllButtonChecked(true)
        model.saveGroupData()
        assertEquals(EditWindowGroupViewModel.ViewState.ManageGroupDevicesSuccess, (model.viewState.await() as ViewModelResult.Success).value)
        val group = send("GET", "wasystems/S1/groups/G1")
        // After select-all, every actuator is saved in list order, A2, A3, A1, and the group keeps
        // its name.
        assertTrue(group, group.contains("\"groupName\":\"Front\"") && group.contains("\"actuatorIDs\":[\"A2\",\"A3\",\"A1\"]"))
    }

    @Test
    fun aRemotesButtonsAreLinkedToOneOfTheSystemsGroups() {
        // user-1 is a superuser here, which the list reports as WaSystemUserType.SUPER_USER.
        send("PUT", "wasystems/S1", """{"systemID":"S1","houseID":"house-7","users":{"user-1":{"UserID":"user-1","UserType":"superuser"}}}""")
        send("PUT", "wasystems/S1/devices", """{"hubs":[],"actuators":[],"remotes":[{"remoteID":"R1","systemID":"S1","name":"Hall remote"}]}""")
        send("PUT", "wasystems/S1/groups", """[{"groupID":"G1","groupName":"Front"},{"groupID":"G2","groupName":"Back"}]""")
        // Button B1 has no group, and B2 is linked to G1, giving null and Front in the list below.
        send("PUT", "wasystems/S1/remotes/R1/groups", """[{"remoteGroupID":"B1"},{"remoteGroupID":"B2","linkedGroup":{"groupID":"G1","groupName":"Front"}}]""")
        val model: RemoteGroupManagementViewModel = viewModel(activity.defaultViewModelCreationExtras
            .withCreationCallback<RemoteGroupManagementViewModelFactory> { it.create("S1", "R1") })
        model.getRemoteGroupListData()
        val list = (model.viewState.await() as ViewModelResult.Success).value as RemoteGroupManagementViewModel.ViewState.RemoteGroupListData
        assertEquals("Hall remote", list.remoteName)
        assertEquals(WaSystemUserType.SUPER_USER, list.userType)
        assertEquals(listOf(null, "Front"), list.remoteGroups.map { it.linkedGroup?.groupName })

        // The position is set directly: the second button, B2, currently linked to G1.
        model.currentGroupPosition = RemoteGroupManagementViewModel.GroupPosition("2", "B2", "G1")
        model.getGroupListData()
        val groups = (model.viewState.await() as ViewModelResult.Success).value as RemoteGroupManagementViewModel.ViewState.GroupListData
        assertEquals(listOf("G1", "G2"), groups.groups.map { it.groupId })
        // Selection 0 is G1's place in the list of groups, the group B2 is linked to.
        assertEquals(0, groups.currentSelection)

        model.assignRemoteGroup("G2")
        assertEquals(RemoteGroupManagementViewModel.ViewState.AssignGroupSuccess, (model.viewState.await() as ViewModelResult.Success).value)
        // B2's stored link now names G2 with its name, Back.
        assertTrue(send("GET", "wasystems/S1/remotes/R1/groups").contains("{\"remoteGroupID\":\"B2\",\"linkedGroup\":{\"groupID\":\"G2\",\"groupName\":\"Back\"}}"))

        // A group the system does not have is not linked.
        model.assignRemoteGroup("G9")
        assertTrue((model.viewState.await() as ViewModelResult.Failure).cause is AssignGroupError)
    }
}
