/*
 * Turns a download state into snackbar behaviour. A failure shows a retry snackbar, preparing
 * shows an indefinite one that can be closed, and completion shows one that can open the saved
 * video. Being a suspend function, it runs in a coroutine and waits inside each branch until the
 * shown snackbar is acted on or dismissed. A null or Ready state shows nothing.
 */
package com.brabefen.luna.cameras.videoplayback.view

import android.content.Context
import android.content.Intent
import androidx.compose.material.SnackbarDuration
import androidx.compose.material.SnackbarHostState
import androidx.compose.material.SnackbarResult
import androidx.compose.runtime.MutableState
import com.brabefen.luna.cameras.videoplayback.VideoDownloadState
import com.pelnetro.design.theme.Icons

suspend fun DownloadSnackbarEffect(
    downloadState: VideoDownloadState?,
    snackbarHostState: SnackbarHostState,
    downloadFailedMessage: String,
    failedActionLabel: String,
    onRetry: () -> Unit,
    downloadTriggeredMessage: String,
    downloadInProgressActionLabel: String,
    downloadCompletedMessage: String,
    completedActionLabel: String,
    context: Context,
    snackbarIcon: MutableState<Icons>,
) {
    when (downloadState) {
        null -> Unit

        is VideoDownloadState.Failure -> {
            // The icon is set before the snackbar is shown, so the host draws the info icon with
            // the failure message.
            snackbarIcon.value = Icons.INFO_CIRCLE
            // Any current snackbar, such as the indefinite Preparing one, is dismissed first.
            // Otherwise showSnackbar would wait behind it.
            snackbarHostState.currentSnackbarData?.dismiss()
            val tryAgain =
                snackbarHostState.showSnackbar(
                    downloadFailedMessage,
                    actionLabel = failedActionLabel,
                )
            // Only a tap on the action retries. A timeout or swipe ends in Dismissed and does
            // nothing.
            when (tryAgain) {
                SnackbarResult.ActionPerformed -> {
                    onRetry()
                }

                SnackbarResult.Dismissed -> Unit
            }
        }

        // This branch leaves the icon unchanged, so the previous icon value is kept. Indefinite
        // keeps the snackbar up until it is acted on or replaced.
        VideoDownloadState.Preparing -> {
            val dismissAction =
                snackbarHostState.showSnackbar(
                    downloadTriggeredMessage,
                    actionLabel = downloadInProgressActionLabel,
                    duration = SnackbarDuration.Indefinite
                )
            when (dismissAction) {
                SnackbarResult.ActionPerformed -> {
                    snackbarHostState.currentSnackbarData?.dismiss()
                }

                SnackbarResult.Dismissed -> Unit
            }
        }

        is VideoDownloadState.Ready -> Unit

        is VideoDownloadState.Completed -> {
            val downloadUri = downloadState.fileUri

            snackbarHostState.currentSnackbarData?.dismiss()

            val viewAction = snackbarHostState.showSnackbar(
                downloadCompletedMessage,
                actionLabel = if (downloadUri != null) completedActionLabel else null,
            )

            when (viewAction) {
                SnackbarResult.ActionPerformed -> {
                    // ACTION_VIEW with the mp4 type lets a video app open the file. The read-grant
                    // flag lets that app read a content URI it does not own.
                    val intent = Intent(Intent.ACTION_VIEW).apply {
                        setDataAndType(downloadUri, "video/mp4")
                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    }

                    context.startActivity(intent)
                }

                SnackbarResult.Dismissed -> Unit
            }
        }
    }
}
