/*
 * Shows the cloud video activity screen by reading the view model's UI state and choosing, in
 * priority order, a loading bar, a failure screen, a not-subscribed screen, a trouble screen or
 * the main content. The main content lists events for the selected date or shows a scrollable date
 * picker. User actions go back through callbacks that call the view model or start the video
 * player and subscription activities through one shared launcher. The date picker keeps its own
 * pending selection: when scrolling stops, it takes the row four below the first visible row, then
 * snaps the list to a whole row.
 */
package com.brabefen.luna.settings.subscriptions.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Scaffold
import androidx.compose.material.Surface
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.brabefen.luna.R
import com.brabefen.luna.settings.subscriptions.VideoStreamingSubscriptionActivity
import com.brabefen.luna.settings.subscriptions.vm.CloudVideoActivityUiState
import com.brabefen.luna.settings.subscriptions.vm.CloudVideoActivityViewModel
import com.brabefen.luna.ui.videostreaming.VideoOnlineActivity
import com.brabefen.luna.utils.LunaIntents
import com.pelnetro.design.composables.PelneTroIcon
import com.pelnetro.design.composables.PelneTroLabelLargeText
import com.pelnetro.design.composables.PelneTroParagraphSmallText
import com.pelnetro.design.composables.PelneTroProgressSpinner
import com.pelnetro.design.composables.PelneTroTopBar
import com.pelnetro.design.composables.button.PelneTroButtonDock
import com.pelnetro.design.composables.button.PelneTroPrimaryButton
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme
import kotlinx.coroutines.launch

/**
 * Fixed height of the date picker's scrolling list, so only a window of dates is visible at once.
 */
private val DatePickerListHeight = 192.dp
/**
 * Top offset of the highlight band inside the picker box, measured from the box top with the
 * header row included; the band is drawn at this fixed offset rather than tied to a list item, so
 * it stays still while dates scroll beneath it.
 */
private val SelectionBandTopPadding = 184.dp
/**
 * Fill colour of that band, drawn over the list rows.
 */
private val SelectionBandColor = Color(0x1F262626)

@Composable
fun CloudVideoActivityScreen(
    onBackPressed: () -> Unit,
    finish : () -> Unit,
    onGetHelp : () -> Unit,
    viewModel : CloudVideoActivityViewModel,
){
    // Collected with the lifecycle so updates pause while the screen is below the started state;
    // each new state re-runs the branch choice below.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // This one launcher is shared by the video player launch and the subscription launch below.
    val getResult = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
    }
    when{
        // The branches are checked in order, so loading wins over every other flag: with loading
        // and serverError both true, only the top bar is shown.
        uiState.loading -> Loading(onBackPressed = onBackPressed)
        uiState.serverError -> {
            // Try again re-requests logs for the date in uiState.selectTime, the same view model
            // call the date picker's confirm path ends in.
            VsFailureScreen(
                onTryAgain = { viewModel.getCloudStorageLogs(uiState.selectTime) },
                closeScreen = finish )
        }
        // Learn more rebuilds the activity stack down to the house settings for uiState.houseId
        // and starts it, rather than only closing this screen.
        uiState.noSubscribe -> CloudVideoNotSubscribedScreen(onBackPressed = finish,
            onLearnMore = {
                LunaIntents.clearActivityStackToHouseSettingsTaskBuilder(context, uiState.houseId).startActivities()
            })
        // Reached only when none of loading, serverError or noSubscribe is set.
        uiState.subscribeTroubles -> {
            CloudVideoTroubleScreen(finish = finish, onGetHelp = onGetHelp)
        }
        else -> CloudVideoActivityContent(
            uiState,
            onBackPressed,
            onRequestLogsForTime = { time -> viewModel.getCloudStorageLogs(time) },
            onLaunchVideo = { uri, time ->
                run {
                    // uri and time come from VsListScreen's onPlayVideo; time is handed to the
                    // player as its duration.
                    val intent = VideoOnlineActivity.createIntent(
                        context = context,
                        uri = uri,
                        duration = time
                    )
                    getResult.launch(intent)
                }
            },
            onSubscribe = {

                lockId -> run{
                    // The view model's expired subscription state is cleared before the
                    // subscription activity is started.
                    viewModel.clearExpiredSubscription()
                    // isFirstTimeEnterSubscription is always false on this path; lockId is the
                    // value CloudVideoActivityContent passes, which is uiState.lockId.
                    val intent = VideoStreamingSubscriptionActivity.createIntent(
                        context = context,
                        isFirstTimeEnterSubscription = false,
                        lockId = lockId
                    )
                    getResult.launch(intent)
                }
            },
            onClearExpired = {
                run {
                    // Same view model call as the first step of onSubscribe, but with no activity
                    // started.
                    viewModel.clearExpiredSubscription()
                }
            }

        )
    }
}

@Composable
fun Loading(onBackPressed: () -> Unit){
    // Only the top bar with a working back arrow is drawn; the body is empty, so this loading
    // state shows no spinner.
    Scaffold(
        modifier = Modifier.windowInsetsPadding(WindowInsets.systemBars),
        topBar = {
            PelneTroTopBar(
                title = stringResource(id = R.string.video_activity_title),
                navIconResId = Icons.ARROW_LEFT.resId,
                onNavClicked = onBackPressed
            )
        },
        content = { }
    )
}

@Composable
fun NoVideosScreen(){
    // Fills the area with the primary background and centres an icon above a message; shown when
    // the state has no dates at all.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(MainTheme.colors.backgroundPrimary),
        contentAlignment = Alignment.Center
    ) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            PelneTroIcon(
                icon = Icons.VIDEO_CAMERA_SLASH,
                modifier = Modifier.size(MainTheme.dimens.spacing64),
                tint = MainTheme.colors.contentDisabled
            )
            PelneTroParagraphSmallText(
                modifier = Modifier.padding(
                    horizontal = MainTheme.dimens.spacing16,
                    vertical = MainTheme.dimens.spacing8
                ),
                text = stringResource(id = R.string.video_activity_no_video),
                color = MainTheme.colors.contentSecondary
            )
        }
    }
}

@Composable
fun SelectedDateLoading(){
    // Full-size centred spinner, used both while uiState.loading is set and while the selected
    // date is in its Loading state.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(MainTheme.colors.backgroundPrimary),
        contentAlignment = Alignment.Center
    ) {
        PelneTroProgressSpinner(
            contentDescription = stringResource(id = R.string.loading)
        )
    }
}
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CloudVideoActivityContent(
    uiState: CloudVideoActivityUiState,
    onBackPressed: () -> Unit = {  },
    onRequestLogsForTime : (String) -> Unit,
    onLaunchVideo:  (String, Long) -> Unit,
    onSubscribe: (String) -> Unit,
    onClearExpired: () -> Unit
) {
    val sheetState = rememberModalBottomSheetState()
    val context = LocalContext.current
    // Local flag for the date picker opened from the event list; it lives only in this composition
    // and is not part of the view model state.
    val isDatePickerOpen = remember {
        mutableStateOf(false)
    }
    Surface(
        modifier = Modifier.fillMaxSize()
    ) {
        Scaffold(
            modifier = Modifier.windowInsetsPadding(WindowInsets.systemBars),
            topBar = {
                PelneTroTopBar(
                    title = stringResource(id = R.string.video_activity_title),
                    navIconResId = Icons.ARROW_LEFT.resId,
                    onNavClicked = { onBackPressed.invoke() }
                )
            },
            content = { innerPadding ->
                val datePicker: @Composable () -> Unit = {
                    DatePickerScreen(
                        onClose = {
                            isDatePickerOpen.value = false
                        },
                        onSelectedTime = {
                            isDatePickerOpen.value = false
                            onRequestLogsForTime(it)
                        },
                        uiState = uiState
                    )
                }
                val screenContent: @Composable () -> Unit = {
                    if (uiState.dates.isEmpty()) {
                        // Checked first, so an empty date list shows the no-videos view even while
                        // uiState.loading is set.
                        NoVideosScreen()
                    } else if (uiState.loading) {
                        SelectedDateLoading()
                    } else {
                        // Loading shows the spinner, Listed shows the date picker whatever
                        // isDatePickerOpen holds, and any other state shows the event list for
                        // uiState.selectTime.
                        when (uiState.selectedDateState) {
                            is SelectedDateState.Loading -> SelectedDateLoading()
                            is SelectedDateState.Listed -> datePicker()
                            else ->
                                VsListScreen(
                                    selectedDate = uiState.selectTime,
                                    onOpenDatePicker = { isDatePickerOpen.value = true },
                                    events = uiState.events,
                                    onPlayVideo = onLaunchVideo,
                                    onSubscribe = {
                                        onSubscribe(uiState.lockId)
                                    },
                                    onClearExpired = {
                                        onClearExpired()
                                    }
                                )
                        }
                    }
                }
                val content: @Composable () -> Unit = if (isDatePickerOpen.value && uiState.dates.isNotEmpty()){
                    // Requires a non-empty date list as well, so DatePickerScreen, which indexes
                    // into dates, is only reached with at least one entry.
                    datePicker
                }else {
                    screenContent
                }
                Column(
                    modifier = Modifier
                        .padding(innerPadding)
                ) {
                    // While isDatePickerOpen is true, this body renders the date picker.
                    content()
                }
            }
        )
    }
}

@Composable
fun DatePickerScreen(
    onClose: () -> Unit = {},
    onSelectedTime: (String) -> Unit,
    uiState: CloudVideoActivityUiState
) {
    val dates = uiState.dates
    // Pending selection, seeded from uiState.selectTime on first composition only; later changes
    // to uiState.selectTime do not reset it, and it reaches the view model only through the
    // confirm button.
    val (selectedTime, setSelectedTime) = remember { mutableStateOf(uiState.selectTime) }
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    var isScrolling by remember { mutableStateOf(false) }
    // Index recorded when a scroll stops; the snap effect at the end scrolls back to it.
    var firstVisibleIndex by remember { mutableStateOf(0) }

    // Keyed on Unit, so it runs once each time the picker enters composition. Example: selectTime
    // at index 10 scrolls to item 6; at index 2, or absent so indexOf returns -1, the target goes
    // negative and is raised to 0.
    LaunchedEffect(Unit) {
        // Scroll so that the current selection sits four rows below the top
        listState.scrollToItem((uiState.dates.indexOf(uiState.selectTime) - 4).coerceAtLeast(0))
    }

    Box(
        modifier = Modifier
            .clip(
                RoundedCornerShape(
                    topStart = MainTheme.dimens.spacing16,
                    topEnd = MainTheme.dimens.spacing16
                )
            )
            .background(MainTheme.colors.background)
    ) {
        Column {
            Row(
                modifier = Modifier
                    .padding(top = MainTheme.dimens.spacing8)
                    .fillMaxWidth()
            ) {
                // Two equal-weight spacers split the free width around the title, with the close
                // icon after the second.
                Spacer(modifier = Modifier.weight(1f))
                PelneTroLabelLargeText(
                    modifier = Modifier
                        .align(Alignment.CenterVertically)
                        .padding(start = MainTheme.dimens.spacing48),
                    text = stringResource(id = 2132087873)
                )
                Spacer(modifier = Modifier.weight(1f))
                // Close only calls onClose: the pending selection is dropped and no logs are
                // requested.
                PelneTroIcon(
                    modifier = Modifier
                        .align(Alignment.CenterVertically)
                        .padding(MainTheme.dimens.spacing12)
                        .clickable { onClose() },
                    icon = Icons.XMARK
                )
            }
            LazyColumn(
                modifier = Modifier
                    .padding(bottom = MainTheme.dimens.spacing16)
                    .height(DatePickerListHeight)
                    .fillMaxSize(),
                state = listState
            ) {
                // Every row has the same fixed height, so once the list is snapped, the row under
                // the band is a fixed number of rows below the first visible one.
                itemsIndexed(dates) { _, date ->
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(MainTheme.dimens.spacing32),
                        contentAlignment = Alignment.Center
                    ) {
                        PelneTroParagraphSmallText(
                            modifier = Modifier,
                            text = date,
                            color = if (date == selectedTime) {
                                MainTheme.colors.contentSecondary
                            } else {
                                MainTheme.colors.contentDisabled
                            }
                        )
                    }
                }
            }
            PelneTroButtonDock {
                // Confirm passes the pending selection up; CloudVideoActivityContent then closes
                // the picker and requests logs for that date.
                PelneTroPrimaryButton(
                    text = stringResource(id = 2132082941),
                    onClick = { onSelectedTime(selectedTime) }
                )
            }
        }
        // Highlight band behind the selected row
        Box(
            modifier = Modifier
                .padding(
                    start = MainTheme.dimens.spacing40,
                    top = SelectionBandTopPadding,
                    end = MainTheme.dimens.spacing40
                )
                .fillMaxWidth()
                .height(MainTheme.dimens.spacing32)
                .clip(RoundedCornerShape(MainTheme.dimens.spacing8))
                .background(SelectionBandColor)
        )
    }

    // Restarts whenever scrolling starts or stops. It also runs on first composition, when no
    // scroll is in progress, so the pending selection is set from the list position right away.
    // Example: with 12 dates, first visible index 3 selects dates[7]; first visible index 9 gives
    // 13, past the end, so the last date is selected.
    LaunchedEffect(listState.isScrollInProgress) {
        if (listState.isScrollInProgress) {
            isScrolling = true
        } else {
            isScrolling = false
            // Saved for the snap effect, which runs once isScrolling has turned false.
            firstVisibleIndex = listState.firstVisibleItemIndex
            // The row four below the first visible one is the selected date
            val index = listState.firstVisibleItemIndex + 4
            if (index >= 0 && index < dates.size) {
                setSelectedTime(dates[index])
            } else {
                // Falls back to the last entry when the row four below would be past the end; with
                // the non-empty list this screen receives, dates.size - 1 is a valid index.
                setSelectedTime(dates[dates.size - 1])
            }
        }
    }

    // When scrolling ends, animates the list to the start of the first visible item, dropping any
    // partial offset so a whole row sits under the band.
    LaunchedEffect(isScrolling) {
        if (!isScrolling) {
            // Launched in the remembered scope rather than in this effect's own coroutine, so a
            // later change of isScrolling does not cancel the animation.
            scope.launch {
                listState.animateScrollToItem(firstVisibleIndex)
            }
        }
    }
}
