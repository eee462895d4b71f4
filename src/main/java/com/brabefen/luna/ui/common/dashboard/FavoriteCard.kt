/*
 * Draws one dashboard tile for a favorite item, with a title and subtitle at the top and, along
 * the bottom, status text next to either a Lottie lock animation or a remote image. When a lock
 * status is present, the embedded LottieLockView's update block passes the status to the view. The
 * same block asks LockStatusTextViewModel to rebuild the text, which returns through the collected
 * flow, and it sets an offline flag that greys the text. The view model's timer for that lock is
 * stopped when the card leaves composition. Two HostHardwareLockInfo values are also parsed from
 * fixed JSON at file load.
 */
package com.brabefen.luna.ui.common.dashboard

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredHeight
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil.compose.AsyncImage
import com.brabefen.luna.model.bridge.RemoteLockStatus
import com.brabefen.luna.model.capability.HostHardwareLockInfo
import com.brabefen.luna.ui.animation.LottieLockView
import com.brabefen.luna.ui.animation.animationFinders.LockAndDoorStateAnimationFinder
import com.brabefen.luna.ui.animation.animationFinders.isOfflineForDashboard
import com.google.gson.JsonParser
import com.pelnetro.design.composables.PelneTroLabelMediumText
import com.pelnetro.design.composables.PelneTroLabelSmallText
import com.pelnetro.design.theme.MainTheme

/**
 * Parsed once when the file is loaded. It differs from unlatchLockInfo only in its flags: unlatch
 * is false here and decoupledCylinder is true.
 */
val decoupledLockInfo = HostHardwareLockInfo.fromJson(
    JsonParser.parseString("{\"lock\":{\"fwhhID\":\"0x00020102\",\"unlatch\":false,\"autoUnlock\":true,\"autoLock\":true,\"calibrationSteps\":true,\"flipupHandle\":false,\"decoupledCylinder\":true,\"unlatchOnly\":false,\"noDeadbolt\":false,\"supportsAutoUnlockScheduled\":true},\"deviceType\":\"lock\"}").asJsonObject
)

/**
 * Same JSON as decoupledLockInfo except that unlatch is true and decoupledCylinder is false.
 */
val unlatchLockInfo = HostHardwareLockInfo.fromJson(
    JsonParser.parseString("{\"lock\":{\"fwhhID\":\"0x00020102\",\"unlatch\":true,\"autoUnlock\":true,\"autoLock\":true,\"calibrationSteps\":true,\"flipupHandle\":false,\"decoupledCylinder\":false,\"unlatchOnly\":false,\"noDeadbolt\":false,\"supportsAutoUnlockScheduled\":true},\"deviceType\":\"lock\"}").asJsonObject
)

/**
 * Common frame for dashboard tiles. It fills the width, takes a fixed 116dp height whatever the
 * content needs, and draws rounded corners with a 1dp border in the divider colour.
 */
@Composable
fun DashboardCard(
    modifier: Modifier = Modifier,
    elevation: Dp = 0.dp,
    content: @Composable (() -> Unit)
) {
    Card(
        modifier = modifier
            .fillMaxWidth()
            .requiredHeight(116.dp),
        shape = RoundedCornerShape(MainTheme.dimens.spacing8),
        border = BorderStroke(1.dp, MainTheme.colors.borderDivider),
        elevation = elevation,
        content = content
    )
}
/**
 * When isLock is not passed, it is true whenever status is non-null. It decides between the lock
 * animation with its status text and the plain image.
 */
@Composable
fun FavoriteLockCard(
    modifier: Modifier = Modifier,
    title: String,
    subtitle: String? = "",
    status: RemoteLockStatus?,
    onItemClicked: () -> Unit,
    isLock: Boolean = status !=null,
    imageUrl: String? = "",
    lockStateAnimationFinder: LockAndDoorStateAnimationFinder,
    lockStatusText: String
) {

    val lockStatusTextViewModel = hiltViewModel<LockStatusTextViewModel>()
    // The flow is keyed by lock id. Its text comes from the updateLockStatusText calls in the
    // AndroidView update block, so the initial empty string shows until the first update runs.
    val lockStatusTextStateFlow = lockStatusTextViewModel.getLockStatusText(status?.lockID ?: "")
    val lockStatusTextState = lockStatusTextStateFlow.collectAsStateWithLifecycle(initialValue = "")
    // Kept across recompositions and written only from the AndroidView update block. A new value
    // recomposes the card so the text colour follows it.
    val offline = remember { mutableStateOf(false) }

    val size = MainTheme.dimens.spacing40

    val isOffline = offline.value
    val context = LocalContext.current
    // Keyed on Unit, so the effect is not restarted on recomposition. Its dispose uses the status
    // captured in the first composition to stop that lock's timer in the view model.
    DisposableEffect(Unit) {
        object : DisposableEffectResult {
            override fun dispose() {
                status?.let {
                    status.lockID?.let { lockID -> lockStatusTextViewModel.stopTimer(lockID)}
                }
            }

        }
    }

    DashboardCard(
        modifier = modifier
            .clickable { onItemClicked.invoke() }
    ) {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            Column(
                modifier = Modifier
                    .align(Alignment.TopStart),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                PelneTroLabelMediumText(
                    modifier = Modifier
                        .padding(horizontal = MainTheme.dimens.spacing12)
                        .padding(top = MainTheme.dimens.spacing12, bottom = MainTheme.dimens.spacing4),
                    text = title,
                    color = MainTheme.colors.contentPrimary
                )
                PelneTroLabelSmallText(
                    modifier = Modifier
                        .padding(horizontal = MainTheme.dimens.spacing12),
                    text = subtitle ?: "",
                    color = MainTheme.colors.contentTertiary
                )
            }
            Row(modifier = Modifier
                .fillMaxWidth()
                .padding(MainTheme.dimens.spacing12)
                .align(Alignment.BottomStart),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Non-lock cards get empty text, but the text still takes the weighted space,
                // which keeps the image pushed to the end of the row.
                val lockStatusText = if (isLock) {
                    lockStatusTextState.value
                } else ""

                // An offline lock dims its status text to the tertiary colour instead of the
                // secondary one.
                val textColor = if(isOffline) {
                    MainTheme.colors.contentTertiary
                } else {
                    MainTheme.colors.contentSecondary
                }

                PelneTroLabelSmallText(
                    modifier = Modifier.weight(1f).padding(end = MainTheme.dimens.spacing4),
                    text = lockStatusText,
                    maxLines = 2,
                    color = textColor,
                    overflow = TextOverflow.Ellipsis)

                when(isLock) {
                    true -> {
                        // The factory builds the Lottie view once and gives it the finder. The
                        // update block runs after creation and again on later recompositions.
                        AndroidView(
                            factory = {
                                LottieLockView(it, null).apply {
                                    lockAndDoorStateAnimationFinder = lockStateAnimationFinder
                                }
                            },
                            update = { lockView ->
                                status?.let {
                                    // The text refresh runs before the view takes the new status.
                                    // Both calls use the same status object.
                                    lockStatusTextViewModel.updateLockStatusText(status, lockStateAnimationFinder, context)
                                    lockView.setStatusFromRemote(status)
                                    // This has to come after setStatusFromRemote, because the flag
                                    // is read from the view's lockStatus and not from the status
                                    // parameter.
                                    offline.value = lockView.lockStatus.isOfflineForDashboard()
                                }
                            },
                            modifier = Modifier
                                .size(size = size)
                        )
                    }
                    else -> {
                        // For non-lock items, Coil loads imageUrl at the same size as the lock
                        // animation, so both kinds of card line up.
                        AsyncImage(
                            model = imageUrl,
                            contentDescription = null, // decorative
                            modifier = Modifier.size(size = size)
                        )
                    }
                }

            }
        }

    }
}
