package com.brabefen.luna.ui.settings.accessManagement.invitations

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.brabefen.luna.alarms.data.AlarmRepositoryImpl
import com.brabefen.luna.alarms.model.SecurityArea
import com.brabefen.luna.constants.UserAccessLevel
import com.brabefen.luna.dagger.IODispatcher
import com.brabefen.luna.model.AAEDevice
import com.brabefen.luna.model.schedule.Rule
import com.brabefen.luna.repository.DoorbellRepository
import com.brabefen.luna.repository.LockRepository
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.brabefen.luna.windowactuators.repository.WindowActuatorSystemRepository
import com.quabevan.model.manageduser.AccessLevel
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.launch
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Invites one person to devices of a house ([doInvite]): the invitations go out through [InvitationSender], which
 * posts one outcome to [resultLiveData]. Also keeps the security area chosen for an alarm invitation.
 */
@HiltViewModel
class InvitationsViewModel @Inject constructor(
    application: Application,
    val lockRepository: LockRepository,
    val doorbellRepository: DoorbellRepository,
    val windowActuatorSystemRepository: WindowActuatorSystemRepository,
    val alarmRepository: AlarmRepositoryImpl,
    @IODispatcher private val dispatcher: CoroutineDispatcher,
) : AndroidViewModel(application) {

    companion object {
        val logger: Logger = LoggerFactory.getLogger(InvitationsViewModel::class.java)
    }

    /** One device to invite the person to, at [accessLevel], limited by [rule] (none: always). */
    data class Invitation(
        val aaeDevice: AAEDevice,
        val accessLevel: AccessLevel,
        val rule: Rule?,
        val alarmSecurityArea: SecurityArea?,
    )

    /** The invitations of one person, named [fullName]. */
    class InvitationsCommand(val fullName: String, val invitations: List<Invitation>) {
        class Builder(private val fullName: String) {
            private val invitations = mutableListOf<Invitation>()

            fun add(invitation: Invitation) = apply { invitations += invitation }

            fun build() = InvitationsCommand(fullName, invitations.toList())
        }
    }

    /** The invitations that failed, each with why. */
    data class InvitationResult(val failures: List<Pair<Invitation, Throwable>>)

    /** The outcome of [doInvite]: an [InvitationResult] on success. */
    val resultLiveData = MutableLiveData<ViewModelResult<Any>>()

    var selectedAlarmSecurityArea: SecurityArea? = null

    fun getInvitationStateLiveData(): LiveData<ViewModelResult<Any>> = resultLiveData

    /** The level the cloud gives a device's user for [accessLevel]: owners are superusers, all others users. */
    fun accessLevelOf(accessLevel: AccessLevel): UserAccessLevel =
        if (accessLevel == AccessLevel.OWNER) UserAccessLevel.OWNER else UserAccessLevel.GUEST

    /** Sends [command]'s invitations of the person [inviteeId] (a user id, or "phone:" and a number) in [houseId]. */
    fun doInvite(houseId: String, inviteeId: String, command: InvitationsCommand) {
        resultLiveData.value = ViewModelResult.Processing.forEvent()
        viewModelScope.launch(dispatcher) {
            InvitationSender(inviteeId, this@InvitationsViewModel, command, houseId)()
        }
    }
}
