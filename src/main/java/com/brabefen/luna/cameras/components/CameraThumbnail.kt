/*
 * Renders a camera tile as either a full-width card or a compact grid cell, picking the layout
 * from the display mode in CameraDisplayOptions. Both layouts draw a title row with a settings cog
 * above a tappable image. The streamability check at the end of the file decides what the image
 * shows: a timestamp, playback controls and battery state, or an error overlay on top. The overlay
 * chooses one of three error states in a fixed order and reports its button taps to the caller as
 * a WebContentType. User input reaches the caller only through the three callbacks, and no state
 * is held beyond remembered interaction sources.
 */
package com.brabefen.luna.cameras.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.brabefen.luna.cameras.cms.WebContentType
import com.brabefen.luna.ui.common.dashboard.DashboardCard
import com.pelnetro.design.composables.PelneTroIcon
import com.pelnetro.design.composables.PelneTroLabelLargeText
import com.pelnetro.design.composables.PelneTroLabelSmallText
import com.pelnetro.design.composables.PelneTroTimeLabelExtraSmall
import com.pelnetro.design.composables.PelneTroTimeLabelSmall
import com.pelnetro.design.composables.button.PelneTroRoundIconButton
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme
import java.time.ZonedDateTime

/**
 * Grid mode goes to the grid cell and every other mode goes to the column card. showSettings is
 * passed only to the grid layout and onWebContentClick only to the column layout, so each of these
 * parameters has no effect in the other mode.
 */
@Composable
fun CameraThumbnail(
    modifier: Modifier = Modifier,
    title: String,
    relativeTimeResolver: (ZonedDateTime) -> String,
    elevation: Dp = 0.dp,
    painter: Painter,
    displayOptions: CameraDisplayOptions,
    onSettingsClicked: () -> Unit,
    onThumbnailClicked: () -> Unit,
    showSettings: Boolean? = true,
    onWebContentClick: (WebContentType) -> Unit = {}
) {
    if (displayOptions.displayMode == CameraDisplayOptions.DisplayMode.Grid) {
        CameraThumbnailGrid(
            modifier = modifier,
            title = title,
            displayOptions = displayOptions,
            relativeTimeResolver = relativeTimeResolver,
            painter = painter,
            onThumbnailClicked = onThumbnailClicked,
            onSettingsClicked = onSettingsClicked,
            elevation = elevation,
            showSettings = showSettings
        )
    } else {
        CameraThumbnailColumn(
            modifier = modifier,
            title = title,
            displayOptions = displayOptions,
            relativeTimeResolver = relativeTimeResolver,
            painter = painter,
            onThumbnailClicked = onThumbnailClicked,
            onSettingsClicked = onSettingsClicked,
            elevation = elevation,
            onWebContentClick = onWebContentClick
        )
    }
}

/**
 * In the full-width layout the cog is always shown. The image sits in a 16:9 box and is drawn with
 * FillBounds, so it is stretched to fill that box even when its own ratio differs.
 */
@Composable
fun CameraThumbnailColumn(
    modifier: Modifier = Modifier,
    title: String,
    displayOptions: CameraDisplayOptions,
    relativeTimeResolver: (ZonedDateTime) -> String,
    painter: Painter,
    onThumbnailClicked: () -> Unit,
    onSettingsClicked: () -> Unit,
    elevation: Dp,
    onWebContentClick: (WebContentType) -> Unit,
) {
    Card(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = MainTheme.dimens.spacing8),
        shape = RoundedCornerShape(MainTheme.dimens.spacing8),
        border = BorderStroke(1.dp, MainTheme.colors.borderDivider),
        elevation = elevation
    ) {
        Column {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight(1f) gives the title whatever width the cog leaves, so a long title is cut
                // off with an ellipsis instead of pushing the icon out of the row.
                PelneTroLabelLargeText(
                    modifier = Modifier
                        .padding(
                            start = MainTheme.dimens.spacing12,
                            top = MainTheme.dimens.spacing12,
                            bottom = MainTheme.dimens.spacing12
                        )
                        .weight(1f),
                    text = title,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )

                // indication = null removes the press ripple. The interaction source is
                // remembered, so the same instance is kept across recompositions.
                PelneTroIcon(
                    modifier = Modifier
                        .padding(end = MainTheme.dimens.spacing16)
                        .size(MainTheme.dimens.spacing24)
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null,
                            onClick = { onSettingsClicked() }
                        )
                        .fillMaxHeight(),
                    icon = Icons.COG,
                    tint = MainTheme.colors.contentSecondary
                )
            }

            // The image box ignores taps unless the camera is streamable, so tapping an error
            // state does not call onThumbnailClicked.
            Box(
                modifier = Modifier
                    .aspectRatio(16f / 9f)
                    .background(MainTheme.colors.contentPrimary)
                    .clickable(enabled = displayOptions.isStreamable()) { onThumbnailClicked() },
                contentAlignment = Alignment.Center
            ) {
                Image(
                    painter = painter,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.FillBounds
                )

                // isStreamable is evaluated again here so that the overlay content always matches
                // the clickable state of the box.
                if (displayOptions.isStreamable()) {
                    PelneTroTimeLabelSmall(
                        Modifier
                            .padding(
                                start = MainTheme.dimens.spacing12,
                                top = MainTheme.dimens.spacing12
                            )
                            .align(Alignment.TopStart),
                        displayOptions.date,
                        relativeTimeResolver
                    )

                    // The play button calls the same onThumbnailClicked as tapping the image, so
                    // both lead to the same action.
                    PelneTroRoundIconButton(
                        icon = Icons.PLAY,
                        large = true,
                        onClick = onThumbnailClicked
                    )

                    // The charging flag is true only while the camera is charging and not yet
                    // full. For example, isCharging true with isChargeFull true gives false.
                    BatteryIndicator(
                        Modifier
                            .align(Alignment.BottomStart)
                            .padding(MainTheme.dimens.spacing8),
                        displayOptions.batteryLevel,
                        displayOptions.isCharging && !displayOptions.isChargeFull
                    )
                } else {
                    // The column layout passes the caller's handler through, so taps on the
                    // overlay buttons reach the caller.
                    CameraErrorOverlay(
                        displayOptions = displayOptions,
                        onWebContentClick = onWebContentClick,
                    )
                }
            }
        }
    }
}

/**
 * In the compact layout the cog is optional. The image box takes the height left in the
 * DashboardCard column and is drawn with Crop, which keeps the aspect ratio and trims the edges
 * instead of stretching.
 */
@Composable
fun CameraThumbnailGrid(
    modifier: Modifier = Modifier,
    title: String,
    displayOptions: CameraDisplayOptions,
    relativeTimeResolver: (ZonedDateTime) -> String,
    painter: Painter,
    onThumbnailClicked: () -> Unit,
    onSettingsClicked: () -> Unit,
    elevation: Dp,
    showSettings: Boolean? = true,
) {
    DashboardCard(modifier = modifier) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                PelneTroLabelSmallText(
                    modifier = Modifier
                        .padding(
                            start = MainTheme.dimens.spacing12,
                            top = MainTheme.dimens.spacing4,
                            bottom = MainTheme.dimens.spacing4
                        )
                        .weight(1f),
                    text = title,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )

                // showSettings is nullable, and only an explicit true shows the cog; null hides it
                // the same way false does.
                if (showSettings == true) {
                    PelneTroIcon(
                        modifier = Modifier
                            .padding(end = MainTheme.dimens.spacing8)
                            .size(MainTheme.dimens.spacing16)
                            .clickable(
                                interactionSource = remember { MutableInteractionSource() },
                                indication = null,
                                onClick = { onSettingsClicked() }
                            )
                            .fillMaxHeight(),
                        icon = Icons.COG,
                        tint = MainTheme.colors.contentSecondary
                    )
                }
            }

            // weight(1f) makes the image fill the vertical space below the title row instead of
            // using a fixed ratio.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .background(MainTheme.colors.contentPrimary)
                    .clickable(enabled = displayOptions.isStreamable()) { onThumbnailClicked() },
                contentAlignment = Alignment.BottomCenter
            ) {
                Image(
                    painter = painter,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop
                )

                if (displayOptions.isStreamable()) {
                    PelneTroTimeLabelExtraSmall(
                        Modifier
                            .padding(
                                start = MainTheme.dimens.spacing8,
                                top = MainTheme.dimens.spacing4
                            )
                            .align(Alignment.TopStart),
                        displayOptions.date,
                        relativeTimeResolver
                    )

                    // The battery indicator is drawn only when the display mode is List. In any
                    // other mode the cell shows just the timestamp over the image.
                    if (displayOptions.displayMode == CameraDisplayOptions.DisplayMode.List) {
                        BatteryIndicator(
                            Modifier
                                .align(Alignment.BottomStart)
                                .padding(MainTheme.dimens.spacing8),
                            displayOptions.batteryLevel,
                            displayOptions.isCharging && !displayOptions.isChargeFull
                        )
                    }
                } else {
                    // isList = true selects the smaller paragraph style and turns off the default
                    // image. The click handler here is empty, so the overlay buttons call nothing
                    // in this layout.
                    CameraErrorOverlay(
                        displayOptions = displayOptions,
                        isList = true,
                        onWebContentClick = { }
                    )
                }
            }
        }
    }
}

/**
 * Exactly one error state is drawn. Disabled takes priority over an empty battery, which takes
 * priority over the fallback. For example, a camera that is both disabled and out of battery shows
 * the awaiting-installation message with no button.
 */
@Composable
fun CameraErrorOverlay(
    displayOptions: CameraDisplayOptions,
    isList: Boolean = false,
    onWebContentClick: (WebContentType) -> Unit,
) {
    // The compact style is used when the overlay is drawn in a small tile. The larger label style
    // is used otherwise.
    val errorMessageStyle = if (isList) {
        MainTheme.typography.paragraphExtraSmall
    } else {
        MainTheme.typography.labelMedium
    }

    if (displayOptions.disabled) {
        CameraError(
            modifier = Modifier.fillMaxSize(),
            message = stringResource(R.string.camera_awaiting_installation),
            isDefaultImage = false,
            textStyle = errorMessageStyle,
            showButton = false,
            icon = Icons.STATE_EYE_SLASH
        )
        // This return skips the later checks so that only one CameraError is composed. Without it,
        // the fallback tile would also be drawn over this one.
        return
    }

    // Only this state and the fallback show a button. Each reports a different WebContentType, so
    // the caller can tell which case was tapped.
    if (displayOptions.isBatteryEmpty) {
        CameraError(
            modifier = Modifier.fillMaxSize(),
            message = stringResource(R.string.battery_empty_description),
            isDefaultImage = !isList,
            textStyle = errorMessageStyle,
            onButtonClick = {
                onWebContentClick.invoke(WebContentType.BatteryEmpty)
            },
            showButton = true,
            icon = Icons.BATTERY_LOW
        )
        return
    }

    // This state is reached when the camera is installed and has battery. Since the overlay
    // appears only for non-streamable cameras, that means the status is Offline. No icon is
    // passed, so CameraError uses its own default.
    CameraError(
        modifier = Modifier.fillMaxSize(),
        message = stringResource(R.string.camera_db_error_tile_label),
        isDefaultImage = !isList,
        textStyle = errorMessageStyle,
        onButtonClick = {
            onWebContentClick.invoke(WebContentType.CameraOffline)
        },
        showButton = true,
    )
}

// A camera can be streamed when it is installed, has battery and is not offline.
fun CameraDisplayOptions.isStreamable() =
    !disabled &&
            !isBatteryEmpty &&
            when (status) {
                // All three of these statuses count as streamable, so a LowBattery camera still
                // streams as long as isBatteryEmpty is false.
                CameraDisplayOptions.Status.Online,
                CameraDisplayOptions.Status.LowBattery,
                CameraDisplayOptions.Status.Standby -> true

                // The when is used as a value, so it must cover every Status. Adding a new status
                // will fail to compile until that status is classified here.
                CameraDisplayOptions.Status.Offline -> false
            }
