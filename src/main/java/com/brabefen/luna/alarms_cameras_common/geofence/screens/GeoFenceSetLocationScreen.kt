/*
 * Shows a map for picking a geofence centre, with a centred marker and a fixed 150 m circle that
 * follow the camera target as the user pans. When the device grants fine location, the device
 * position is fetched once: first the last known fix, then a low-power current fix. The camera is
 * centred on `state.location`, or on that device fix, at zoom 16. `state.editingLocation` switches
 * the map between a fixed-height preview and a full-height map the user can pan, and `ButtonDock`
 * picks the bottom actions from that flag and `isNewLocation`. Confirming sends the camera target
 * at click time, and removal first passes through a confirmation dialog.
 */
package com.brabefen.luna.alarms_cameras_common.geofence.screens

import android.Manifest
import android.content.pm.PackageManager
import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Scaffold
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.brabefen.luna.alarms_cameras_common.R
import com.brabefen.luna.alarms_cameras_common.geofence.GeoFenceState
import com.brabefen.luna.alarms_cameras_common.geofence.LocationData
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.tasks.CancellationTokenSource
import com.google.maps.android.compose.Circle
import com.google.maps.android.compose.GoogleMap
import com.google.maps.android.compose.MapProperties
import com.google.maps.android.compose.MapUiSettings
import com.google.maps.android.compose.MarkerComposable
import com.google.maps.android.compose.rememberCameraPositionState
import com.google.maps.android.compose.rememberMarkerState
import com.rd.utils.DensityUtils
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.composables.PelneTroTopBar
import com.pelnetro.design.composables.PelneTroVerticalSpacer12
import com.pelnetro.design.composables.button.PelneTroButtonDock
import com.pelnetro.design.composables.button.PelneTroPrimaryButton
import com.pelnetro.design.composables.button.PelneTroTertiaryButton
import com.pelnetro.design.composables.dialog.PelneTroAlertDialog
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme
import kotlinx.coroutines.tasks.await
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Map height when not editing; in editing mode the map takes the remaining column height instead.
 */
private val mapHeight = 240.dp
/**
 * Public top-level logger, used here only for info messages around the camera set-up and location
 * fetch.
 */
val logger: Logger = LoggerFactory.getLogger("GeoFenceSetLocationScreen")

/**
 * Callbacks are only forwarded: `confirmLocation` gets the camera target when the primary button
 * is pressed in editing mode, and `removeLocation` runs only after the delete dialog is confirmed.
 */
@Composable
fun GeoFenceSetLocationScreen(
    isNewLocation: Boolean,
    state: GeoFenceState,
    onBackPress: () -> Unit,
    confirmLocation: (LocationData) -> Unit,
    editLocation: () -> Unit,
    removeLocation: () -> Unit,
    onDone: () -> Unit
) {
    val context = LocalContext.current
    // Device location, filled asynchronously by the `LaunchedEffect` below; it stays null if
    // permission is missing or neither lookup returns a fix.
    var location: LocationData? by remember {
        mutableStateOf(null)
    }
    // Remembered so the same client is kept across recompositions; as the key of both effects
    // below, it makes each effect start once for the life of this composable.
    val fusedLocationClient = remember {
        LocationServices.getFusedLocationProviderClient(context)
    }

    val cancellationTokenSource = CancellationTokenSource()
    // Cancelling on dispose stops a pending `getCurrentLocation` request, which uses this same
    // token, when the screen leaves composition.
    DisposableEffect(fusedLocationClient) {
        onDispose {
            cancellationTokenSource.cancel()
        }
        // onDispose executed when Composable is removed from the View
    }
    LaunchedEffect(fusedLocationClient) {
        logger.info("fusedLocationProviderClient")
        // Without fine-location permission nothing is requested, so the camera can only be
        // positioned from `state.location`.
        if (context.checkSelfPermission(
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            return@LaunchedEffect
        }
        logger.info("fusedLocationProviderClient lastLocation call")
        val lastLocation = fusedLocationClient.lastLocation
        // `lastLocation` yields null when there is no cached fix; only then is a fresh low-power
        // fix requested, and if that is also null, `location` stays null.
        lastLocation.await()?.let {
            location = LocationData(it.latitude, it.longitude)
        } ?: run {
            fusedLocationClient.getCurrentLocation(
                Priority.PRIORITY_LOW_POWER,
                cancellationTokenSource.token
            ).await()?.let {
                location = LocationData(it.latitude, it.longitude)
            }
        }
    }
    // Set true by the remove button in `ButtonDock`; each way out of the dialog resets it, and
    // only `onConfirm` also calls `removeLocation`.
    var dialogVisible by remember {
        mutableStateOf(false)
    }
    if (dialogVisible) {
        PelneTroAlertDialog(
            title = stringResource(R.string.delete_location_dialog_title),
            message = stringResource(id = R.string.delete_location_dialog_message),
            confirmButtonTitle = stringResource(id = R.string.delete_location_dialog_delete),
            leftButtonText = stringResource(id = R.string.delete_location_dialog_cancel),
            onDismissRequest = {
                dialogVisible = false
            },
            onConfirm = {
                removeLocation()
                dialogVisible = false
            }
        ) {
            // The trailing lambda also only hides the dialog, without removing anything.
            dialogVisible = false
        }
    }
    val markerState = rememberMarkerState()
    // The initializer runs once, during the first composition, before the location effect has run,
    // so `location` is still null here and only `state.location` can set the start position; if it
    // is null, the camera keeps its default position.
    val cameraPositionState = rememberCameraPositionState {
        logger.info("remember initial position, from state: ${state.location}")
        val initialLocation: LocationData? = state.location ?: location

        if (initialLocation != null) {
            position = CameraPosition.fromLatLngZoom(
                LatLng(
                    initialLocation.latitude,
                    initialLocation.longitude,
                ), 16f
            )
        }
    }
    // Both reads happen during composition, so the circle and the marker move to the new camera
    // target each time the camera position changes and this recomposes.
    val circleCenter =
        LatLng(cameraPositionState.position.target.latitude, cameraPositionState.position.target.longitude)
    markerState.position = cameraPositionState.position.target


    Surface {
        // The confirm lambda reads `cameraPositionState` when it is clicked, so it sends where the
        // camera is at that moment.
        Scaffold(topBar = {
            PelneTroTopBar(
                title = stringResource(id = R.string.set_location_screen_title),
                startIconRes = Icons.ARROW_LEFT.resId,
                onNavClick = onBackPress
            )
        }, bottomBar = {
            ButtonDock(
                isNewLocation = isNewLocation,
                editingLocation = state.editingLocation,
                onCancel = onBackPress,
                onConfirm = {
                    confirmLocation(LocationData(cameraPositionState.position.target.latitude, cameraPositionState.position.target.longitude))
                },
                onDone = onDone,
                onEdit = editLocation,
                onRemove = {
                    dialogVisible = true
                },
            )
        }) {
            Column(
                modifier = Modifier
                    .padding(it)
                    .animateContentSize()
                    .fillMaxSize(),
                verticalArrangement = Arrangement.SpaceBetween,
                horizontalAlignment = Alignment.Start,
            ) {

                // In editing mode the map gets weight 1 to fill the free height, and the
                // my-location layer, my-location button, zoom controls and scrolling are all
                // turned on; otherwise the map is a 240 dp preview that can't be scrolled.
                // Rotation and tilt stay off in both modes.
                GoogleMap(
                    modifier = Modifier
                        .fillMaxWidth()
                        .animateContentSize()
                        .run {
                            if (state.editingLocation) {
                                weight(1f).fillMaxHeight()
                            } else {
                                height(mapHeight)
                            }
                        },
                    cameraPositionState = cameraPositionState,
                    properties = MapProperties(
                        isBuildingEnabled = true,
                        isMyLocationEnabled = state.editingLocation
                    ),
                    uiSettings = MapUiSettings(
                        compassEnabled = false,
                        mapToolbarEnabled = false,
                        myLocationButtonEnabled = state.editingLocation,
                        rotationGesturesEnabled = false,
                        zoomControlsEnabled = state.editingLocation,
                        scrollGesturesEnabled = state.editingLocation,
                        tiltGesturesEnabled = false,
                    ),
                    onMapLoaded = {
                        val initialLocation: LocationData? = state.location ?: location
                        if (initialLocation != null) {
                            // Re-centres the map once it has loaded, and by then the device fix
                            // may have arrived; for example, with `state.location` null and a
                            // device fix available, the map jumps to that fix at zoom 16. A fix
                            // that arrives after this point doesn't move the camera from here.
                            cameraPositionState.position = CameraPosition.fromLatLngZoom(
                                LatLng(
                                    initialLocation.latitude,
                                    initialLocation.longitude,
                                ), 16f
                            )
                        }
                    },
                ) {

                    // Centre anchor (0.5, 0.5) puts the marker exactly on the camera target, and
                    // the maximum z-index draws it above the circle at z 20.
                    MarkerComposable(
                        state = markerState,
                        anchor = Offset(0.5f, 0.5f),
                        zIndex = Float.MAX_VALUE
                    ) {
                    }
                    // `Circle` takes its stroke width as a Float in pixels, hence the conversion
                    // of the integer result below.
                    val strokeWidth = DensityUtils.dpToPx(4)

                    // The radius is a constant 150.0 metres and the centre always tracks the
                    // camera; the fill is the accent colour at 15% alpha, with an opaque accent
                    // stroke.
                    Circle(
                        center = circleCenter,
                        fillColor = MainTheme.colors.contentAccent.copy(alpha = 0.15f),
                        strokeColor = MainTheme.colors.contentAccent,
                        strokeWidth = strokeWidth.toFloat(),
                        radius = 150.0,
                        zIndex = 20f,
                    )

                }

                PelneTroParagraphMediumText(
                    modifier = Modifier.padding(MainTheme.dimens.spacing16),
                    text = if (state.editingLocation) {
                        stringResource(R.string.set_location_screen_description_editing)
                    } else {
                        stringResource(R.string.set_location_screen_description)
                    },
                )
                // With a fixed-height map, this weighted spacer takes the leftover height so the
                // map and text stay at the top; in editing mode the map carries the weight
                // instead.
                if (!state.editingLocation) {
                    Spacer(modifier = Modifier.weight(1.0f))
                }

            }
        }
    }
}

// Primary action confirms, finishes or starts editing; the secondary one (hidden for a new,
// not yet edited location) cancels editing or asks to remove the location.
@Composable
private fun ButtonDock(
    isNewLocation: Boolean,
    editingLocation: Boolean,
    onCancel: () -> Unit,
    onConfirm: () -> Unit,
    onDone: () -> Unit,
    onEdit: () -> Unit,
    onRemove: () -> Unit,
) {
    PelneTroButtonDock {
        // Three cases: editing shows Confirm with `onConfirm`; a new location that isn't being
        // edited shows Done with `onDone`; an existing one shows Edit with `onEdit`.
        PelneTroPrimaryButton(
            title = run {
                if (editingLocation) {
                    stringResource(R.string.confirm_button)
                } else {
                    if (isNewLocation) {
                        stringResource(R.string.done_button)
                    } else {
                        stringResource(R.string.edit_button)
                    }
                }
            },
            onClick = run {
                // The click branches mirror the title branches above, so each label is always
                // paired with its own action.
                if (editingLocation) {
                    onConfirm
                } else {
                    if (isNewLocation) {
                        onDone
                    } else {
                        onEdit
                    }
                }
            }
        )
        // Skipped only for a new location that isn't being edited; for example,
        // `isNewLocation=true` and `editingLocation=false` show just the Done button.
        if (!isNewLocation || editingLocation) {
            PelneTroVerticalSpacer12()
            // In editing mode this cancels through `onCancel`, which the screen wires to
            // `onBackPress`; otherwise it calls `onRemove`, which the screen uses to open the
            // delete dialog.
            PelneTroTertiaryButton(
                title = run {
                    if (editingLocation) {
                        stringResource(R.string.cancel_button)
                    } else {
                        stringResource(R.string.remove_location_button)
                    }
                },
                onClick = run {
                    if (editingLocation) {
                        onCancel
                    } else {
                        onRemove
                    }
                }
            )
        }
    }
}
