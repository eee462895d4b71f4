/*
 * Shows a screen that creates or edits one smart alert for one lock, optionally limited to a
 * weekly time window. onCreate reads the edit flag, the alert and the device id from the intent
 * extras, loads the lock, and closes the screen at once if the lock or its capabilities are
 * missing. The alert object is shared, mutable state: day toggles, the time pickers and the time
 * menu all change it in place, and save sends it to the API client. Choosing an event puts a
 * fragment on the back stack and hides the header and schedule views; an OnPublishSmartAlert state
 * from the view model replaces the alert and restores them. Saving may first ask the user to
 * confirm an overlapping schedule, and deleting asks for confirmation before the request runs.
 */
package com.brabefen.luna.ui.smartAlerts.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.util.Pair;
import androidx.lifecycle.ViewModelProvider;

import base.BaseActivity;

import biweekly.util.DayOfWeek;

import com.brabefen.luna.R;
import com.brabefen.luna.databinding.ActivityNewSmartAlertBinding;
import com.brabefen.luna.model.Lock;
import com.brabefen.luna.model.User;
import com.brabefen.luna.model.schedule.SmartAlert;
import com.brabefen.luna.network.http.BrabeFenAPIClient;
import com.brabefen.luna.repository.LockRepository;
import com.brabefen.luna.ui.pickers.TimePickerFragment;
import com.brabefen.luna.ui.smartAlerts.fragment.ChooseEventFragment;
import com.brabefen.luna.ui.smartAlerts.viewmodel.NewSmartAlertViewModel;
import com.brabefen.luna.utils.BrabeFenDateFormat;
import com.brabefen.luna.utils.BrabeFenUtils;
import com.brabefen.luna.utils.LocaleUtils;
import com.brabefen.luna.utils.rx.Rx;
import com.brabefen.luna.utils.rx.rxmaterialdialog.RxMaterialDialogBuilder;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import dagger.hilt.android.AndroidEntryPoint;

import io.reactivex.MaybeSource;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.Optional;

import javax.inject.Inject;

import org.joda.time.DateTimeZone;
import org.joda.time.LocalTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * <h1>NewSmartAlertActivity Class</h1> Creates a new Smart Alert or edits an existing one. Smart Alerts
 * can be deleted only in edit mode.
 */
@AndroidEntryPoint
public class NewSmartAlertActivity extends BaseActivity {

    /**
     * Static so that the static error callback logDeleteError can use it.
     */
    public static final Logger logger = LoggerFactory.getLogger(NewSmartAlertActivity.class);

    /**
     * Formats times for display in the device's default zone, which the abbreviations name.
     */
    @Inject
    public BrabeFenDateFormat dateFormat;

    /**
     * Used only in onCreate, to load the lock for deviceId.
     */
    @Inject
    public LockRepository lockRepository;

    /**
     * Set in onCreate before any other method reads it; every view is reached through it.
     */
    public ActivityNewSmartAlertBinding binding;

    /**
     * Comes from the intent extras and is edited in place. onViewStateChanged replaces it with the
     * published alert, and save sends whichever object is current at that moment.
     */
    public SmartAlert smartAlert;

    /**
     * Set by updateTimeViews and applyTimeOption. When it is false, save clears the recurrence
     * days and the restore methods leave the schedule views hidden.
     */
    public boolean scheduleEnabled; // whether scheduling is enabled

    /**
     * Taken from the lock's own zone. It is used only to decide whether abbreviations are shown;
     * the times and the abbreviation themselves use the device's default zone.
     */
    public DateTimeZone lockTimeZone;

    /**
     * Chooses the title, update versus create in saveSmartAlert, and real delete versus plain back
     * in delete.
     */
    public boolean editMode;

    /**
     * Read from the extra key "deviceID". It is passed to the repository and to
     * ChooseEventFragment.
     */
    public String deviceId;

    /**
     * Scoped to this activity by ViewModelProvider(this), so its view state is observed here.
     */
    public NewSmartAlertViewModel viewModel;

    /**
     * Holds the start time, end time, day picker label and day picker. They are always shown or
     * hidden together.
     */
    public ArrayList<View> timeViews = new ArrayList<>();

    /**
     * Hidden while the event chooser fragment is on screen and shown again when it is popped.
     */
    public ArrayList<View> headerViews = new ArrayList<>();

    /**
     * Position must run Sunday (0) to Saturday (6) to match dayOfWeekIndex and dayOfWeekFromIndex.
     */
    public ArrayList<TextView> dayViews = new ArrayList<>();

    public ArrayList<TextView> timezoneViews = new ArrayList<>();

    /**
     * updateTimeViews reads item titles by position (0 for no schedule, 1 for a schedule), so the
     * order of the menu resource matters.
     */
    public PopupMenu timeChooserMenu;

    /**
     * Stays true until onCreate reads the lock capability. It controls whether the save button and
     * time chooser are visible, and whether the schedule views are shown in edit mode.
     */
    public boolean scheduleSupported = true;

    /**
     * The end time was changed. This flag is passed to the smart alert when its times are adjusted
     */
    public boolean endTimeChanged = false;

    /*
     * Update view and its visibility status
     * @param view View to be set to Visible
     */
    private void updateTimeViews(View view) {
        // Called once for each view in timeViews, so this whole body runs four times; only the
        // visibility line depends on the argument.
        if (smartAlert.hasSchedule()) {
            //Show time zone abbreviations only for schedules
            showTimeZoneInfo();

            // The item at position 1 is taken as the label for a scheduled alert.
            binding.timeChooser.setText(timeChooserMenu.getMenu().getItem(1).getTitle());
            scheduleEnabled = true;
            // The view stays hidden when the lock can't schedule, even though the alert has a
            // schedule.
            view.setVisibility(scheduleSupported ? View.VISIBLE : View.GONE);
            // Times are shown in the device default zone. LocaleUtils decides, for each time,
            // whether a zone suffix is added.
            binding.smartalertStartTime.setText(dateFormat.getShortTime(smartAlert.getStartTime(), DateTimeZone.getDefault(), LocaleUtils.shouldShowTimeZone(smartAlert.getStartTime())));
            binding.smartalertEndTime.setText(dateFormat.getShortTime(smartAlert.getEndTime(), DateTimeZone.getDefault(), LocaleUtils.shouldShowTimeZone(smartAlert.getEndTime())));
            // Days are only ever selected here, never cleared. dayOfWeekIndex maps each day to its
            // position in dayViews, for example WEDNESDAY to 3.
            for (DayOfWeek day : smartAlert.getRecurrenceDays()) {
                dayViews.get(dayOfWeekIndex(day)).setSelected(true);
            }
            binding.scheduleOverlapsMessage.setVisibility(smartAlert.isScheduleOverlaps() ? View.VISIBLE : View.GONE);
        } else {
            // With no schedule the views keep the GONE state set in onCreate, and the label comes
            // from item 0.
            binding.timeChooser.setText(timeChooserMenu.getMenu().getItem(0).getTitle());
            scheduleEnabled = false;
        }
        binding.timeChooser.setLeftImage(null, R.drawable.ic_arrow_bottom);
        binding.timeChooser.setEnabled(true);
    }

    /*
     * Hide view and its visibility status
     * @param view View to be set to invisible
     */
    public static void hideTimeView(View view) {
        // Used by onClickEventChooser to clear the schedule views while the event fragment is
        // shown.
        view.setVisibility(View.GONE);
    }

    /*
     * Hide view and its visibility status
     * @param view View to be set to invisible
     */
    private static void hideInitialView(View view) {
        // Used in onCreate so the schedule views start hidden.
        view.setVisibility(View.GONE);
    }

    /*
     * Restore view and its visibility status
     * @param view View to be set to visible
     */
    public static void showHeaderView(View view) {
        view.setVisibility(View.VISIBLE);
    }

    /*
     * Hide view and its visibility status
     * @param view View to be set to invisible
     */
    public static void hideHeaderView(View view) {
        view.setVisibility(View.GONE);
    }

    /**
     * Map function for confirmOverlap: it is true only when the positive button produced the
     * event. The throws clauses on these helpers fit Rx functional interfaces.
     */
    public static Boolean isPositivePair(Pair<MaterialDialog, DialogAction> pair) throws Exception {
        return pair.second == DialogAction.POSITIVE;
    }

    /**
     * The check matters because the save progress dialog is shown only after confirmation, yet
     * doFinally always calls this.
     */
    public static void dismissDialog(MaterialDialog dialog) throws Exception {
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Filter predicate in save; it lets the overlap warning run only when the flag is true.
     */
    public static boolean isTrue(Boolean bool) throws Exception {
        return bool;
    }

    /**
     * Filter for the delete dialog: only positive presses lead to a delete request.
     */
    public static boolean isPositiveAction(DialogAction action) throws Exception {
        return action == DialogAction.POSITIVE;
    }

    /*
     * Log error message if deleting smart alerts fails
     * @param {@link throwable} the error message
     */
    public static void logDeleteError(Throwable throwable) throws Exception {
        logger.error("Deleting smart alert failed with error message: ", throwable);
    }

    /**
     * The inverse of dayOfWeekFromIndex, with Sunday first to match the order of dayViews.
     */
    public static int dayOfWeekIndex(DayOfWeek day) {
        switch (day) {
            case SUNDAY:
                return 0;
            case MONDAY:
                return 1;
            case TUESDAY:
                return 2;
            case WEDNESDAY:
                return 3;
            case THURSDAY:
                return 4;
            case FRIDAY:
                return 5;
            case SATURDAY:
                return 6;
        }

        // Reached only for a DayOfWeek constant that none of the cases above covers.
        throw new IncompatibleClassChangeError();
    }

    /*
     * Day of week for a position in the day picker, starting with Sunday
     * @param index position in the day picker
     */
    public static DayOfWeek dayOfWeekFromIndex(int index) {
        // An index outside 0..6 gives null, and the loop in onCreate stops on it.
        switch (index) {
            case 0:
                return DayOfWeek.SUNDAY;
            case 1:
                return DayOfWeek.MONDAY;
            case 2:
                return DayOfWeek.TUESDAY;
            case 3:
                return DayOfWeek.WEDNESDAY;
            case 4:
                return DayOfWeek.THURSDAY;
            case 5:
                return DayOfWeek.FRIDAY;
            case 6:
                return DayOfWeek.SATURDAY;
            default:
                return null;
        }
    }

    /**
     * The extra keys must match the ones onCreate reads, including the exact spelling "deviceID".
     * The alert goes in as a Parcelable and is read back with getParcelable.
     */
    public static Intent createIntent(Context context, boolean editMode, SmartAlert smartAlert, String deviceId) {

        Intent intent = new Intent(context, NewSmartAlertActivity.class);
        intent.putExtra("editMode", editMode);
        intent.putExtra("smartAlert", smartAlert);
        intent.putExtra("deviceID", deviceId);

        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityNewSmartAlertBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        viewModel = new ViewModelProvider(this).get(NewSmartAlertViewModel.class);
        // Expects the extras written by createIntent.
        Bundle bundle = getIntent().getExtras();
        editMode = bundle.getBoolean("editMode");
        smartAlert = bundle.getParcelable("smartAlert");
        deviceId = bundle.getString("deviceID");

        // If the lock or its capabilities are missing, the screen finishes before any views,
        // listeners or menu are set up.
        Lock lock = lockRepository.lockFromDB(deviceId);
        if (lock == null) {
            logger.error("lock is null");
            finish();
            return;
        }
        if (lock.getCapabilities() == null) {
            logger.error("lock Capabilities is null");
            finish();
            return;
        }

        // Converts the lock's java.util.TimeZone into a Joda zone for showTimeZoneInfo.
        lockTimeZone = DateTimeZone.forTimeZone(lock.getLockTimezone());
        // The save button and time chooser are hidden entirely when the lock lacks scheduled smart
        // alerts.
        scheduleSupported = lock.getCapabilities().getScheduledSmartAlerts();
        binding.saveButton.setVisibility(scheduleSupported ? View.VISIBLE : View.GONE);
        binding.timeChooser.setVisibility(scheduleSupported ? View.VISIBLE : View.GONE);

        timeViews.add(binding.smartalertStartTime);
        timeViews.add(binding.smartalertEndTime);
        timeViews.add(binding.labelDayPicker);
        timeViews.add(binding.dayPicker);

        headerViews.add(binding.newSmartalertHeader.getRoot());
        headerViews.add(binding.title);
        headerViews.add(binding.eventChooser);
        headerViews.add(binding.saveButton);
        headerViews.add(binding.deleteButton);

        // Added in Sunday-to-Saturday order, which the index mapping relies on.
        dayViews.add(binding.suDayPicker);
        dayViews.add(binding.moDayPicker);
        dayViews.add(binding.tuDayPicker);
        dayViews.add(binding.weDayPicker);
        dayViews.add(binding.thDayPicker);
        dayViews.add(binding.frDayPicker);
        dayViews.add(binding.saDayPicker);

        timezoneViews.add(binding.timezoneStart);
        timezoneViews.add(binding.timezoneEnd);

        // The popup is anchored to the time chooser. Its click handler applies the chosen option
        // to every view in timeViews.
        timeChooserMenu = new PopupMenu(this, binding.timeChooser, Gravity.CENTER_HORIZONTAL);
        timeChooserMenu.getMenuInflater().inflate(R.menu.smart_alert_time_menu, timeChooserMenu.getMenu());
        timeChooserMenu.setOnMenuItemClickListener(this::onTimeMenuItemClick);
        // Schedule views start hidden. updateTimeViews (edit mode) or applyTimeOption (menu
        // choice) shows them.
        timeViews.forEach(NewSmartAlertActivity::hideInitialView);

        // Listeners and the view-state observer are registered before edit-mode setup, which reads
        // the filled view lists and the menu.
        bindClickListeners();
        observeViewState();

        if (editMode) {
            binding.newSmartalertHeader.headerActionBarTitle.setText(R.string.edit_smart_alert);
            // Logs a hash of the user id rather than the raw id.
            logger.debug("Smartalert in edit mode: {}", BrabeFenUtils.idLogHash(smartAlert.getUserID()));
            // The event can't be changed on an existing alert.
            binding.eventChooser.setClickable(false);
            binding.eventChooser.setText(getString(R.string.smart_alert_event, smartAlert.getAlertText(this)));

            // "user" alerts show an avatar. A null user id closes the screen, "anyuser" gets a
            // generic icon, and any other id uses the thumbnail of the locally stored user,
            // falling back to a default picture when the user isn't found.
            if (smartAlert.getAlertType().equals("user")) {
                String targetUserId = smartAlert.getUserID();
                if (targetUserId == null) {
                    logger.error("SmartAlert's userId is null!");
                    finish();
                    return;
                }
                if (targetUserId.equals("anyuser")) {
                    binding.eventChooser.setLeftImage(null, R.drawable.ic_smartalert_any);
                } else {
                    User targetUser = User.getFromDB(targetUserId);
                    String targetDpUrl = targetUser != null ? targetUser.getThumbnailUrl() : null;
                    binding.eventChooser.setLeftImage(targetDpUrl, R.drawable.ic_defaultdp);
                }
            } else {
                binding.eventChooser.setLeftImage(null, smartAlert.getAlertDrawable());
            }

            // get time from edit alert and put in fields
            timeViews.forEach(this::updateTimeViews);

            // An existing alert can be saved straight away. In create mode the button keeps
            // whatever enabled state the layout gives it until a time option is chosen.
            binding.saveButton.setEnabled(true);
        } else {
            binding.newSmartalertHeader.headerActionBarTitle.setText(R.string.new_smart_alert);
            // In create mode the delete button acts as cancel; delete() then only goes back.
            binding.deleteButton.setText(R.string.cancel);
        }

        // Runs in both modes and gives each day view its localized label and toggle handler.
        for (int dayIndex = 0, m = dayViews.size(); dayIndex < m; dayIndex++) {
            TextView tv = dayViews.get(dayIndex);
            final DayOfWeek day = dayOfWeekFromIndex(dayIndex);
            if (day == null) return;
            tv.setText(LocaleUtils.getDayOfWeek(day));
            tv.setOnClickListener(view -> onDayToggled(tv, day, view));
        }
    }

    /**
     * Toggles the view first, then updates the alert to match. Deselecting the alert's only
     * remaining day is refused: with just Monday set, a tap flips the view off, the size is 1, so
     * the view is selected again and Monday stays.
     */
    public final void onDayToggled(TextView tv, DayOfWeek day, View v) {
        tv.setSelected(!tv.isSelected());

        if (tv.isSelected()) {
            smartAlert.addRecurrenceDay(day);
        } else if (smartAlert.getRecurrenceDays().size() == 1) {
            tv.setSelected(true);
        } else {
            smartAlert.removeRecurrenceDay(day);
        }
    }

    @Override
    public void onPerformBackPress() {
        // A back-stack entry means the event chooser fragment is showing. Popping it restores the
        // header, and restores the schedule views only when scheduleEnabled is true; otherwise the
        // call falls through to BaseActivity.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();

            headerViews.forEach(NewSmartAlertActivity::showHeaderView);

            binding.timeChooser.setVisibility(scheduleSupported ? View.VISIBLE : View.GONE);
            timeViews.forEach(this::restoreTimeViewOnBack);
        } else {
            super.onPerformBackPress();
        }
    }

    /**
     * Shows an indeterminate progress dialog and returns the delete request for the alert's rule
     * id. doFinally dismisses the dialog on success, error or disposal.
     */
    public final SingleSource<Boolean> deleteSmartAlertRequest(Pair<MaterialDialog, DialogAction> dialog) throws Exception {
        final MaterialDialog progress = new MaterialDialog.Builder(this)
                .title(R.string.delete_smart_alert)
                .progress(true, 0)
                .progressIndeterminateStyle(true)
                .show();

        return BrabeFenAPIClient.deleteSmartAlert(smartAlert.getRuleID())
                .doFinally(progress::dismiss);
    }

    /**
     * Finishes the screen whatever boolean the API returned.
     */
    public final void onDeleteSuccess(Boolean success) throws Exception {
        logger.debug("Smart Alerts deleted successfully with message {}", success);
        finish();
    }

    /**
     * Saves the changes by creating a new smart alert or updating an existing one if in edit mode
     */
    public void save() {
        //remove all recurrence days when no schedule is selected
        if (!scheduleEnabled && smartAlert.hasSchedule()) {
            // Covers the case where the user picked the no-schedule option while the alert still
            // holds days, so the alert is not sent with its old schedule.
            smartAlert.removeAllRecurrenceDay();
        }

        // Built but not shown; saveSmartAlert shows it only once the save really starts.
        MaterialDialog progressDialogue = new MaterialDialog.Builder(this)
                .title(R.string.schedule_save_title)
                .progress(true, 100)
                .progressIndeterminateStyle(true)
                .content(R.string.schedule_save_message)
                .cancelable(false)
                .build();

        // No overlap: the filter gives empty, the default TRUE follows, and the save runs.
        // Overlap: the dialog decides. Confirm gives true and the save runs; cancel gives false,
        // an empty Optional follows, and onSaveSuccess does nothing, so the user stays on the
        // screen. Errors reach onSaveError, and autoDispose ties the chain to this activity's
        // lifecycle.
        Single.just(smartAlert.isScheduleOverlaps())
                .filter(NewSmartAlertActivity::isTrue)
                // Display an alert message warning the user
                .flatMap(this::confirmOverlap)
                // Set empty to default state for completion
                .defaultIfEmpty(Boolean.TRUE)
                .toSingle()
                // Perform backend save operation only if the the previous SingleObservable results is true
                .flatMap(confirmed -> saveSmartAlert(progressDialogue, confirmed))
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(() -> dismissDialog(progressDialogue))
                .as(Rx.autoDispose(this))
                .subscribe(this::onSaveSuccess, this::onSaveError);
    }

    /**
     * Displays the schedule overlap confirmation dialog for the user
     */
    public final MaybeSource<Boolean> confirmOverlap(Boolean triggerContinue) throws Exception {
        // The argument is not used. firstElement takes the first button event, and
        // defaultIfEmpty(false) treats a dialog that completes without one as a cancel.
        return new RxMaterialDialogBuilder(this)
                .title(R.string.schedule_overlap_title)
                .content(R.string.schedule_overlap_content)
                .positiveText(R.string.confirm)
                .negativeText(R.string.cancel)
                .cancelable(false)
                .autoDismiss(true)
                .observeButtonAction()
                .firstElement()
                .map(NewSmartAlertActivity::isPositivePair)
                .defaultIfEmpty(false);
    }

    /**
     * Saves the smart alert
     *
     * @param saveDialog The progress dialog for saving
     * @param confirmed  Whether the overlap confirmation has been accepted by the user
     * @return The result of the save request, or an empty optional when nothing was saved.
     */
    public final SingleSource<Optional<Object>> saveSmartAlert(MaterialDialog saveDialog, Boolean confirmed) throws Exception {
        // Results are wrapped in Optional so that a declined overlap (empty) can be told apart
        // from a finished request. Edit mode updates by rule id; otherwise a new alert is created.
        if (confirmed) {
            saveDialog.show();
            if (editMode) {
                logger.debug("RuleID for smartalert : {}", BrabeFenUtils.idLogHash(smartAlert.getRuleID()));
                return BrabeFenAPIClient.updateSmartAlert(smartAlert, smartAlert.getRuleID())
                        .map(Optional::of);
            } else {
                return BrabeFenAPIClient.createSmartAlerts(smartAlert)
                        .map(Optional::of);
            }
        } else {
            return Single.just(Optional.empty());
        }
    }

    /*
     * Event Listener for successful save operation
     */
    public final void onSaveSuccess(Optional<Object> optional) throws Exception {
        // Leaves the screen only after a real save, not after the user declines the overlap
        // warning.
        if (optional.isPresent()) {
            onPerformBackPress();
        }
    }

    /*
     * Event Listener for unsuccessful save operation
     */
    public final void onSaveError(Throwable throwable) throws Exception {
        // Logs the failure and tells the user with a dialog; the screen and the alert keep their
        // state, so the user can save again.
        logger.error("Update smart alert failed with message :", throwable);
        new MaterialDialog.Builder(this)
                .title(R.string.schedule_save_error_title)
                .content(R.string.schedule_save_error_message)
                .positiveText(R.string.ok)
                .build()
                .show();
    }

    /**
     * Deletes the current smart alert after confirmation, or leaves the screen when not in edit mode
     */
    public void delete() {
        // Outside edit mode this is a cancel. In edit mode a confirmation dialog is shown; only
        // positive presses pass the filter, each one starts deleteSmartAlertRequest, a result
        // finishes the screen, and an error is only logged.
        if (!editMode) {
            onPerformBackPress();
            return;
        }

        // Show an confirm alert dialog
        new RxMaterialDialogBuilder(this)
                .title(R.string.smaert_alert_delete_title)
                .content(R.string.smart_alert_delete_message)
                .positiveText(R.string.delete)
                .negativeText(R.string.cancel)
                .observeButtonAction(NewSmartAlertActivity::isPositiveAction)
                .flatMapSingle(this::deleteSmartAlertRequest)
                // main thread here for callback
                .observeOn(AndroidSchedulers.mainThread())
                .as(Rx.autoDispose(this))
                .subscribe(this::onDeleteSuccess, NewSmartAlertActivity::logDeleteError);
    }

    /**
     * Each view goes through an onXClicked wrapper, which calls the matching onClickX method or
     * save/delete.
     */
    public final void bindClickListeners() {
        binding.newSmartalertHeader.headerBackButtonRipple.setOnClickListener(this::onBackClicked);
        binding.smartalertStartTime.setOnClickListener(this::onStartTimeViewClicked);
        binding.smartalertEndTime.setOnClickListener(this::onEndTimeViewClicked);
        binding.timeChooser.setOnClickListener(this::onTimeChooserClicked);
        binding.eventChooser.setOnClickListener(this::onEventChooserClicked);
        binding.saveButton.setOnClickListener(this::onSaveClicked);
        binding.deleteButton.setOnClickListener(this::onDeleteClicked);
    }

    public final void observeViewState() {
        // Observed with this activity as lifecycle owner, so updates arrive only while it is
        // active.
        viewModel.getViewState().observe(this, this::onViewStateChanged);
    }

    public final void onViewStateChanged(NewSmartAlertViewModel.NewSmartAlertViewState viewState) {
        // Only OnPublishSmartAlert is handled; any other state is just logged.
        if (viewState instanceof NewSmartAlertViewModel.NewSmartAlertViewState.OnPublishSmartAlert) {
            // Pops the event chooser first, which also shows the header views again.
            onPerformBackPress();
            SmartAlert smartAlert = ((NewSmartAlertViewModel.NewSmartAlertViewState.OnPublishSmartAlert) viewState).getSmartAlert();
            logger.debug("Current smart alert updated {}", BrabeFenUtils.idLogHash(smartAlert.getDeviceID()));
            // Replaces the alert as a whole, so later edits and the save use the published object.
            this.smartAlert = smartAlert;
            binding.eventChooser.setText(getString(R.string.smart_alert_event, smartAlert.getAlertText(this)));

            if (smartAlert.getAlertType().equals("user")) {
                if (smartAlert.getUserID() != null && smartAlert.getUserID().equals("anyuser")) {
                    binding.eventChooser.setLeftImage(null, R.drawable.ic_smartalert_any);
                } else {
                    User targetUser = User.getFromDB(smartAlert.getUserID());
                    String targetDpUrl = targetUser != null ? targetUser.getThumbnailUrl() : null;
                    binding.eventChooser.setLeftImage(targetDpUrl, R.drawable.ic_defaultdp);
                }
            } else {
                binding.eventChooser.setLeftImage(null, smartAlert.getAlertDrawable());
            }

            binding.timeChooser.setVisibility(scheduleSupported ? View.VISIBLE : View.GONE);
            // Enabled at once only when scheduling is unsupported. Otherwise restoreTimeView
            // enables it when a schedule is on; with no schedule it stays disabled until a time
            // option is picked in the menu.
            binding.saveButton.setEnabled(!scheduleSupported);

            timeViews.forEach(this::restoreTimeView);

            binding.timeChooser.setEnabled(true);
        } else {
            logger.debug("view model result do not match type {}", viewState);
        }
    }

    /**
     * Applies the selected time option to the schedule views
     */
    public final boolean onTimeMenuItemClick(MenuItem it) {
        // Applies the option to each of the four time views in turn; returning true marks the
        // click as handled.
        timeViews.forEach(view -> applyTimeOption(it, view));
        binding.timeChooser.setText(it.getTitle());
        binding.timeChooser.setLeftImage(null, R.drawable.ic_arrow_bottom);
        return true;
    }

    /**
     * Shows the view and enables saving only while a schedule is on.
     */
    public final void restoreTimeView(View view) {
        if (scheduleEnabled) {
            view.setVisibility(View.VISIBLE);
            binding.saveButton.setEnabled(true);
            showTimeZoneInfo();
        }
    }

    /**
     * Same rule as restoreTimeView, used when the event fragment is popped by back.
     */
    public final void restoreTimeViewOnBack(View view) {
        if (scheduleEnabled) {
            view.setVisibility(View.VISIBLE);
            binding.saveButton.setEnabled(true);
            showTimeZoneInfo();
        }
    }

    public final void applyTimeOption(MenuItem it, View view) {
        // The "always" option only hides the views and clears the flag. The recurrence days stay
        // on the alert until save removes them.
        if (it.getItemId() == R.id.time_always) {
            scheduleEnabled = false;
            view.setVisibility(View.GONE);
            binding.scheduleOverlapsMessage.setVisibility(View.GONE);
        } else {
            scheduleEnabled = true;
            view.setVisibility(View.VISIBLE);
            showTimeZoneInfo();

            // An alert with no schedule gets the default 08:00–18:00, Monday to Friday, both on
            // the alert and in the fields.
            if (!smartAlert.hasSchedule()) {
                smartAlert.setStartTime(new LocalTime(8, 0, 0));
                smartAlert.setEndTime(new LocalTime(18, 0, 0));
                smartAlert.addRecurrenceDay(DayOfWeek.MONDAY);
                smartAlert.addRecurrenceDay(DayOfWeek.TUESDAY);
                smartAlert.addRecurrenceDay(DayOfWeek.WEDNESDAY);
                smartAlert.addRecurrenceDay(DayOfWeek.THURSDAY);
                smartAlert.addRecurrenceDay(DayOfWeek.FRIDAY);

                // no schedule yet, show the default one in the fields
                binding.smartalertStartTime.setText(dateFormat.getShortTime(smartAlert.getStartTime(), DateTimeZone.getDefault(), LocaleUtils.shouldShowTimeZone(smartAlert.getStartTime())));
                binding.smartalertEndTime.setText(dateFormat.getShortTime(smartAlert.getEndTime(), DateTimeZone.getDefault(), LocaleUtils.shouldShowTimeZone(smartAlert.getEndTime())));
                dayViews.get(dayOfWeekIndex(DayOfWeek.MONDAY)).setSelected(true);
                dayViews.get(dayOfWeekIndex(DayOfWeek.TUESDAY)).setSelected(true);
                dayViews.get(dayOfWeekIndex(DayOfWeek.WEDNESDAY)).setSelected(true);
                dayViews.get(dayOfWeekIndex(DayOfWeek.THURSDAY)).setSelected(true);
                dayViews.get(dayOfWeekIndex(DayOfWeek.FRIDAY)).setSelected(true);
            }

            // The warning is recomputed for each time option, because the default schedule may
            // overlap another one.
            binding.scheduleOverlapsMessage.setVisibility(smartAlert.isScheduleOverlaps() == true ? View.VISIBLE : View.GONE);
        }
        // Any choice in the menu makes the alert savable.
        binding.saveButton.setEnabled(true);
    }

    public void onClickTimeChooser() {
        timeChooserMenu.show();
    }

    public void onClickEventChooser() {
        // Hides the header, the schedule views and the time chooser, then puts ChooseEventFragment
        // in container_frame. The back-stack entry lets onPerformBackPress pop it and restore the
        // views.
        headerViews.forEach(NewSmartAlertActivity::hideHeaderView);
        timeViews.forEach(NewSmartAlertActivity::hideTimeView);
        binding.timeChooser.setVisibility(View.GONE);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container_frame, ChooseEventFragment.getInstance(deviceId))
                .setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out)
                .addToBackStack(null)
                .commit();
    }

    public void onClickStartTime() {
        // Opens the picker at the current start time of day. The picked time arrives through
        // timeSignal, which is disposed with this activity.
        TimePickerFragment timepicker = TimePickerFragment.newInstance(smartAlert.getStartTime().toLocalTime());
        timepicker.timeSignal()
                .as(Rx.autoDispose(NewSmartAlertActivity.this))
                .subscribe(this::onStartTimePicked, BrabeFenAPIClient.DEFAULT_SUBSCRIBE_ERROR);
        timepicker.show(getSupportFragmentManager(), "StartTime");
    }

    public void onClickEndTime() {
        TimePickerFragment timepicker = TimePickerFragment.newInstance(smartAlert.getEndTime().toLocalTime());
        timepicker.timeSignal()
                .as(Rx.autoDispose(NewSmartAlertActivity.this))
                .subscribe(this::onEndTimePicked, BrabeFenAPIClient.DEFAULT_SUBSCRIBE_ERROR);
        timepicker.show(getSupportFragmentManager(), "EndTime");
    }

    /**
     * The flag is set before updateTimeFields so handleTimeChanged learns that the end, not the
     * start, moved.
     */
    public final void onEndTimePicked(LocalTime time) throws Exception {
        //set alert end time
        smartAlert.setEndTime(time);

        //flag that the end time was changed
        endTimeChanged = true;

        updateTimeFields();
    }

    /**
     * Leaves endTimeChanged false, so handleTimeChanged treats this as a start change.
     */
    public final void onStartTimePicked(LocalTime time) throws Exception {
        //set alert start time
        smartAlert.setStartTime(time);

        updateTimeFields();
    }

    /**
     * Refreshes both time fields and the overlap warning after either picker.
     */
    public void updateTimeFields() {
        //set alert end time
        LocalTime adjustedTime = smartAlert.getEndTime().toLocalTime();
        // Moves the end onto the start's date while keeping its time of day. With start on day D
        // at 22:00 and end on D+1 at 06:00, the end becomes D at 06:00 before handleTimeChanged
        // adjusts the times; the flag is then reset so the next start change isn't taken for an
        // end change.
        smartAlert.setEndTime(smartAlert.getStartTime().withTime(adjustedTime));

        //let the alert adjust its times, telling it whether the end time was changed
        smartAlert.handleTimeChanged(endTimeChanged);

        //reset time changed to false for next cycle
        endTimeChanged = false;

        //set alert start time
        binding.smartalertStartTime.setText(dateFormat.getShortTime(smartAlert.getStartTime(), DateTimeZone.getDefault(), LocaleUtils.shouldShowTimeZone(smartAlert.getStartTime())));

        //set alert end time
        binding.smartalertEndTime.setText(dateFormat.getShortTime(smartAlert.getEndTime(), DateTimeZone.getDefault(), LocaleUtils.shouldShowTimeZone(smartAlert.getEndTime())));

        //set warning
        binding.scheduleOverlapsMessage.setVisibility(smartAlert.isScheduleOverlaps() == true ? View.VISIBLE : View.GONE);
    }


    public void showTimeZoneInfo() {
        // Whether to show is decided from the lock's zone, but the text is the device default
        // zone's short name at the current instant. Nothing is hidden when the check fails.
        if (LocaleUtils.shouldShowTimeZone(lockTimeZone)) {
            String abbr = DateTimeZone.getDefault().getShortName(System.currentTimeMillis());
            for (int i = 0, m = timezoneViews.size(); i < m; i++) {
                TextView view = timezoneViews.get(i);
                view.setText(abbr);
                view.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * This wrapper and the ones below it let bindClickListeners pass method references that match
     * the click listener signature.
     */
    public final void onBackClicked(View v) {
        onBackPressed();
    }

    public final void onStartTimeViewClicked(View v) {
        onClickStartTime();
    }

    public final void onEndTimeViewClicked(View v) {
        onClickEndTime();
    }

    public final void onTimeChooserClicked(View v) {
        onClickTimeChooser();
    }

    public final void onEventChooserClicked(View v) {
        onClickEventChooser();
    }

    public final void onSaveClicked(View v) {
        save();
    }

    public final void onDeleteClicked(View v) {
        delete();
    }
}
