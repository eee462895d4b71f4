/*
 * Builds the screen where the user chooses which locks, cameras and security areas to mark as
 * favorites. AddFavoritesScreen collects the view model's favorites map, initial selection and
 * lock icon URLs as Compose state. It splits the map into three typed lists and hands them, with a
 * derived "selection unchanged" flag, to the stateless AddFavoritesScreenContent. Each checkbox
 * toggle calls the view model's select or unselect method with the item's id. The close icon
 * reports false through onNavigateBack and the add button reports true; getDeviceIconRes picks a
 * camera icon from the serial prefix.
 */
package com.brabefen.luna.ui.common.dashboard

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.Scaffold
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import coil.compose.AsyncImage
import com.brabefen.luna.R
import com.brabefen.luna.constants.DeviceCode
import com.pelnetro.design.composables.CheckboxState
import com.pelnetro.design.composables.PelneTroTopBar
import com.pelnetro.design.composables.button.PelneTroButtonDock
import com.pelnetro.design.composables.button.PelneTroPrimaryButton
import com.pelnetro.design.composables.listItem.PelneTroLargeIconCheckboxItem
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme

/**
 * Stateful entry point: it owns the view model reads and regrouping, so AddFavoritesScreenContent
 * can be driven by plain lists and callbacks.
 */
@Composable
fun AddFavoritesScreen(viewModel: StatusDashboardFavoritesViewModel, onNavigateBack: (updated: Boolean) -> Unit) {
    val favoritesMap by viewModel.favoritesState.collectAsState()
    val initiallySelectedFavorites by viewModel.initiallySelectedFavorites.collectAsState()
    // The typed lists start empty and are filled by the LaunchedEffect below. On the first frame
    // only the locks header shows until the grouping has run.
    var lockFavorites by remember { mutableStateOf<List<FavoriteData>>(listOf()) }
    var cameraFavorites by remember { mutableStateOf<List<FavoriteData>>(listOf()) }
    var areaFavorites by remember { mutableStateOf<List<FavoriteData>>(listOf()) }

    // Performance - Use derivedStateOf to avoid recomposition when the selection hasn't changed
    val selectionUnchanged by remember {
        // The flag is true when nothing was or is selected, or when the current selected values
        // equal the initial list under List equality, which needs the same elements in the same
        // order. For example, initial [A] with current [A] gives true and disables the add button,
        // while current [A, B] gives false and enables it.
        derivedStateOf {
            val currentSelectedFavorites = favoritesMap.values.filter { it.selected }
            (initiallySelectedFavorites.isEmpty() && currentSelectedFavorites.isEmpty()) ||
                (initiallySelectedFavorites == currentSelectedFavorites && initiallySelectedFavorites.size == currentSelectedFavorites.size)
        }
    }

    // Regroup the favorites by type whenever the favorites map changes
    LaunchedEffect(favoritesMap) {
        // groupBy keeps the map's iteration order inside each group, and any favorite type other
        // than the three read below is dropped from the screen.
        val groupedFavorites = favoritesMap.values.groupBy { it.favoriteType }

        // A type with no entries yields an empty list rather than null, so the content never has
        // to handle a missing group.
        lockFavorites = groupedFavorites[FavoriteData.FavoriteType.LOCK] ?: listOf()
        cameraFavorites = groupedFavorites[FavoriteData.FavoriteType.CAMERA] ?: listOf()
        areaFavorites = groupedFavorites[FavoriteData.FavoriteType.AREA] ?: listOf()
    }

    // Keyed by lock id, as the lookup in the lock rows shows; locks without an entry show no
    // remote image.
    val lockSerialNumberIconUrlMap by viewModel.lockIconUrls.collectAsState()

    // Security areas are re-sorted by location name on each recomposition, while cameras and locks
    // keep their grouping order. A toggle with isSelectMode true selects the favorite's id,
    // otherwise it unselects it.
    AddFavoritesScreenContent(
        securityAreas = areaFavorites.sortedBy { it.locationName },
        cameras = cameraFavorites,
        locks = lockFavorites,
        lockSerialNumberIconUrlMap = lockSerialNumberIconUrlMap,
        selectionUnchanged = selectionUnchanged,
        onToggleFav = { favorite, isSelectMode ->
            if (isSelectMode) viewModel.selectFavorite(favorite.id) else viewModel.unselectFavorite(
                favorite.id
            )
        },
        onNavigateBack = onNavigateBack
    )
}

/**
 * Stateless layout: all data and the selection flag come in as parameters, and every user action
 * leaves through the two callbacks.
 */
@Composable
fun AddFavoritesScreenContent(
    securityAreas: List<FavoriteData>,
    cameras: List<FavoriteData>,
    locks: List<FavoriteData>,
    lockSerialNumberIconUrlMap: Map<String, String>,
    selectionUnchanged: Boolean,
    onToggleFav: (favorite: FavoriteData, isSelectMode: Boolean) -> Unit,
    onNavigateBack: (updated: Boolean) -> Unit
) {

    MainTheme {
        Surface(
            modifier =
                Modifier
                    .fillMaxSize()
        ) {
            Scaffold(
                topBar = {
                    PelneTroTopBar(
                        title = stringResource(id = R.string.AddFavoritesTitle),
                        endIcon = Icons.XMARK.resId,
                        onEndIconClicked = { onNavigateBack(false) }
                    )
                },
                bottomBar = {
                    PelneTroButtonDock {
                        // Enabled only when the selection differs from the initial one, so the
                        // screen can only report an update after a real change.
                        PelneTroPrimaryButton(
                            text =
                                stringResource(id = R.string.FavoritesAddButtonText),
                            enabled = !selectionUnchanged,
                            onClick = { onNavigateBack(true) }
                        )
                    }
                },
                content = { paddingValues ->
                    LazyColumn(
                        modifier =
                            Modifier
                                .padding(paddingValues)
                                .fillMaxSize()
                    ) {
                        // Locks
                        item {
                            HeaderTypography(text = stringResource(id = R.string.AddFavoritesLocksTitle))
                            DefaultSpacer()
                        }

                        // Item keys are the favorite ids and must be unique across locks, cameras
                        // and areas, since they share one LazyColumn and it rejects duplicate
                        // keys.
                        items(items = locks, key = { it.id }) { lock ->
                            Box {
                                // The row reports a checkbox state, and an UNCHECKED report is
                                // passed on as a select request while any other state is passed on
                                // as an unselect.
                                PelneTroLargeIconCheckboxItem(
                                    leadingText = lock.name,
                                    icon = Icons.DEVICE_400_LOCK.resId,
                                    checkboxValue =
                                        if (lock.selected) {
                                            CheckboxState.CHECKED
                                        } else {
                                            CheckboxState.UNCHECKED
                                        },
                                    onStateChange = { onToggleFav(lock, it == CheckboxState.UNCHECKED) }
                                )
                                // The image is emitted after the row in the same Box, so it draws
                                // above the row, padded by 16 and sized 48 in theme spacing.
                                lockSerialNumberIconUrlMap[lock.id]?.let { lockIconUrl ->
                                    AsyncImage(
                                        contentDescription = lock.name,
                                        model = lockIconUrl,
                                        modifier =
                                            Modifier
                                                .padding(MainTheme.dimens.spacing16)
                                                .size(MainTheme.dimens.spacing48)
                                    )
                                }
                            }
                        }

                        // Cameras
                        items(items = cameras, key = { it.id }) { camera ->
                            PelneTroLargeIconCheckboxItem(
                                leadingText = camera.name,
                                trailingText = camera.locationName,
                                icon = getDeviceIconRes(camera.serial),
                                checkboxValue =
                                    if (camera.selected) {
                                        CheckboxState.CHECKED
                                    } else {
                                        CheckboxState.UNCHECKED
                                    },
                                onStateChange = { onToggleFav(camera, it == CheckboxState.UNCHECKED) }
                            )
                        }

                        // Cameras get no header of their own. The security area header and spacer
                        // are emitted only when at least one area exists, so an empty list leaves
                        // no stray title.
                        if (securityAreas.isNotEmpty()) {
                            item {
                                Spacer(modifier = Modifier.height(MainTheme.dimens.spacing24))
                                HeaderTypography(text = stringResource(id = R.string.AddFavoritesSecurityAreasTitle))
                                DefaultSpacer()
                            }
                            items(items = securityAreas, key = { it.id }) { area ->
                                PelneTroLargeIconCheckboxItem(
                                    leadingText = area.name,
                                    trailingText = area.locationName,
                                    icon = Icons.SECURITY_AREA.resId,
                                    checkboxValue =
                                        if (area.selected) {
                                            CheckboxState.CHECKED
                                        } else {
                                            CheckboxState.UNCHECKED
                                        },
                                    onStateChange = { onToggleFav(area, it == CheckboxState.UNCHECKED) }
                                )
                            }
                        }
                    }
                }
            )
        }
    }
}

/**
 * A null serial or one matching neither prefix falls through to the outdoor camera icon. Because
 * the doorbell prefix is checked first, a serial that starts with both prefixes gets the doorbell
 * icon.
 */
fun getDeviceIconRes(serial: String?): Int {
    return when {
        serial?.startsWith(DeviceCode.EAGLE_DOORBELL.value) == true ->
            Icons.DEVICE_CAMERA_DOORBELL.resId
        serial?.startsWith(DeviceCode.EAGLE_INDOOR.value) == true -> Icons.DEVICE_CAMERA_INDOOR.resId
        else -> Icons.DEVICE_CAMERA_OUTDOOR.resId
    }
}
