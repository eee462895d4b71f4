/*
 * Draws the body of the alarm code screen and reacts to the result of deleting user credentials,
 * which is held in deleteResultState. On each recomposition it first maps that result onto the
 * shared dialog, mismatch and failure flags. It then lays out the screen by passing the same state
 * objects to UserAlarmCodeConstraints inside a padded, full-size ConstraintLayout. Calling the
 * instance with padding runs UserAlarmCodeContent.
 */
package com.brabefen.luna.ui.settings.accessManagement.alarmAccessManagement

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.constraintlayout.compose.ConstraintLayout

import com.brabefen.luna.alarms.data.dto.MessageResponse
import com.brabefen.luna.utils.viewmodel.ViewModelResult

class UserAlarmCodeContentLambda(
    private val onCredentialsUpdated: () -> Unit,
    private val deleteResultState: State<ViewModelResult<MessageResponse>>,
    private val dialogVisible: MutableState<Boolean>,
    private val mismatchVisible: MutableState<Boolean>,
    private val failureFlag: MutableState<Boolean>,
    private val enabled: Boolean,
    private val focusRequester: FocusRequester,
    private val showCodeField: MutableState<Boolean>,
    private val personalCodeState: MutableState<String>,
    private val submittedState: MutableState<Boolean>,
    private val title: String,
    private val onCodeChange: (String) -> Unit,
    private val deleteDialogState: MutableState<Boolean>
) {
    @Composable
    fun UserAlarmCodeContent(paddingValues: PaddingValues) {
        val result = getDeleteUserCredentialsResult(deleteResultState)

        // Both outcomes close the dialog. Only Success also clears the mismatch flag, and only
        // Failure raises the failure flag. Any other result leaves every flag as it was.
        when (result) {
            is ViewModelResult.Success -> {
                setDialogVisible(dialogVisible, false)
                setMismatchVisible(mismatchVisible, false)

                // Keyed on Unit, the effect starts once when the Success branch enters composition
                // and is not restarted by later recompositions. It is cancelled if the result
                // leaves Success, and it starts again if Success returns.
                LaunchedEffect(
                    key1 = Unit,
                    block = CredentialsUpdatedCollector(onCredentialsUpdated)
                )
            }
            is ViewModelResult.Failure -> {
                setDialogVisible(dialogVisible, false)
                setFailureFlag(failureFlag, true)
            }

            else -> {}
        }

        ConstraintLayout(
            modifier = Modifier
                .padding(paddingValues)
                .fillMaxSize()
        ) {
            // parentRef is this layout's ConstraintLayoutScope, the receiver of the content
            // lambda.
            UserAlarmCodeConstraints(
                parentRef = this,
                enabled = enabled,
                focusRequester = focusRequester,
                showCodeField = showCodeField,
                personalCodeState = personalCodeState,
                submittedState = submittedState,
                title = title,
                onCodeChange = onCodeChange,
                dialogVisible = dialogVisible,
                deleteDialogState = deleteDialogState
            )
        }
    }

    @Composable
    operator fun invoke(paddingValues: PaddingValues) {
        UserAlarmCodeContent(paddingValues = paddingValues)
    }
}
