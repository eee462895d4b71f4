/*
 * Hosts the lock integration flow in an activity. It reads house, lock, event, action and
 * outdoor-camera arguments from the launch extras that createIntent writes, passes them to a
 * Hilt-provided view model and renders a Compose navigation host. On first composition it asks the
 * view model to load the house users and integrations. No UI is drawn while the users state is
 * Processing. The extra keys must match between createIntent and the extract helpers.
 */
package com.brabefen.luna.sharedUseCases.integrations

import androidx.activity.ComponentActivity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import com.brabefen.luna.sharedUseCases.integrations.viewModel.SharedUseCasesViewModel
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.pelnetro.design.theme.MainTheme
import dagger.hilt.android.AndroidEntryPoint

@AndroidEntryPoint
class ConnectToLockActivity: ComponentActivity() {
    private val viewModel: SharedUseCasesViewModel by viewModels()

    /**
     * Lazy, so the intent is first read in onCreate. A missing extra throws IllegalStateException
     * at that point and the activity fails to start.
     */
    private val houseId: String by lazy { extractHouseId(this) }
    private val lockId: String by lazy { extractLockId(this) }
    /**
     * Falls back to false when the extra is absent, unlike the other arguments, which throw.
     */
    private val outdoorCamerasOnly: Boolean by lazy { extractOutdoorCamerasOnly(this) }
    private val eventType: IntegrationEventType by lazy { extractEventType(this) }
    private val actionType: IntegrationActionType by lazy { extractActionType(this) }

    companion object {
        private fun extractHouseId(activity: ConnectToLockActivity): String =
            activity.intent.getStringExtra("HOUSE_ID_EXTRAS_KEY")
                ?: throw IllegalStateException("No houseId")

        private fun extractLockId(activity: ConnectToLockActivity): String =
            activity.intent.getStringExtra("LOCK_ID_EXTRAS_KEY")
                ?: throw IllegalStateException("No lockId")

        private fun extractOutdoorCamerasOnly(activity: ConnectToLockActivity): Boolean =
            activity.intent.getBooleanExtra("OUTDOOR_CAMERAS_ONLY", false)

        private fun extractActionType(activity: ConnectToLockActivity): IntegrationActionType =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                activity.intent.getSerializableExtra("ACTION_TYPE_EXTRAS_KEY", IntegrationActionType::class.java)
                    ?: throw IllegalStateException("No actionType")
            } else {
                activity.intent.getSerializableExtra("ACTION_TYPE_EXTRAS_KEY") as? IntegrationActionType
                    ?: throw IllegalStateException("No actionType")
            }

        /**
         * Uses the same API-level split as extractActionType, here for the event type key.
         */
        private fun extractEventType(activity: ConnectToLockActivity): IntegrationEventType =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                activity.intent.getSerializableExtra("EVENT_TYPE_EXTRAS_KEY", IntegrationEventType::class.java)
                    ?: throw IllegalStateException("No eventType")
            } else {
                activity.intent.getSerializableExtra("EVENT_TYPE_EXTRAS_KEY") as? IntegrationEventType
                    ?: throw IllegalStateException("No eventType")
            }

        @JvmStatic
        fun createIntent(
            context: Context,
            houseId: String,
            lockId: String,
            outdoorCamerasOnly: Boolean,
            eventType: IntegrationEventType,
            actionType: IntegrationActionType
        ): Intent =
            Intent(context, ConnectToLockActivity::class.java)
                .putExtra("HOUSE_ID_EXTRAS_KEY", houseId)
                .putExtra("LOCK_ID_EXTRAS_KEY", lockId)
                .putExtra("OUTDOOR_CAMERAS_ONLY", outdoorCamerasOnly)
                .putExtra("EVENT_TYPE_EXTRAS_KEY", eventType)
                .putExtra("ACTION_TYPE_EXTRAS_KEY", actionType)

    }

    override fun finish() {
        super.finish()
        // Runs after super.finish so this pair of animations replaces the default closing
        // transition. It also applies when the nav host closes the screen through ::finish.
        overridePendingTransition(R.anim.activity_left_enter, R.anim.activity_right_exit)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The fields are set before setContent so that the effect and the nav host below read
        // filled values.
        viewModel.houseId = houseId
        viewModel.lockId = lockId
        viewModel.eventType = eventType
        viewModel.actionType = actionType

        setContent {
            val usersState = viewModel.usersViewState.collectAsState()
            // Keyed on Unit, so both loads start once when the content enters composition, not on
            // every recomposition caused by usersState. It sits before the early return, so it is
            // already launched while loading.
            LaunchedEffect(Unit) {
                viewModel.getHouseUsers(viewModel.houseId)
                viewModel.getIntegrations(viewModel.houseId)
            }

            // Nothing is shown while the users are still loading
            if (usersState.value is ViewModelResult.Processing) return@setContent

            MainTheme {
                LockIntegrationNavHost(
                    viewModel,
                    window.statusBarColor,
                    isOutdoorCamerasOnly(),
                    ::finish
                )
            }
        }
    }

    /**
     * Returns the flag read from the extras, which is false when the caller did not supply it.
     */
    fun isOutdoorCamerasOnly(): Boolean = outdoorCamerasOnly
}
