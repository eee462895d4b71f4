/*
 * Returns a composable lambda that renders one state of a security-area load: an error screen with
 * retry, a progress spinner, or the selectable list of areas.
 */
package com.brabefen.luna.ui.settings

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.brabefen.luna.alarms.model.SecurityArea
import com.brabefen.luna.ui.common.ProgressSpinnerModalDefaultText
import com.brabefen.luna.utils.viewmodel.ViewModelResult

@Composable
fun SecurityAreaResultContent(
    result: ViewModelResult<List<SecurityArea>>,
    onRetry: () -> Unit,
    selectedSecurityArea: SecurityArea?,
    onSelectArea: (SecurityArea?) -> Unit
): @Composable () -> Unit {
    return {
        when (result) {
            is ViewModelResult.Failure -> {
                // Failure passes only onRetry on, so no error details reach the screen.
                ErrorScreen(onRetry = onRetry)
            }
            is ViewModelResult.Processing -> {
                ProgressSpinnerModalDefaultText()
            }
            is ViewModelResult.Success -> {
                // Only this branch reads result.value; selectedSecurityArea may be null, and
                // onSelectArea also accepts null.
                SecurityAreaList(
                    modifier = Modifier.padding(),
                    selectedSecurityArea = selectedSecurityArea,
                    areaList = result.value,
                    onSelectArea = onSelectArea,
                )
            }
        }
    }
}
