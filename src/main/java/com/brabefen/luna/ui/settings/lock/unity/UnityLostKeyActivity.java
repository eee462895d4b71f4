/*
 * Runs lost-key recovery for one lock, chosen by ID through createIntent, and keeps background
 * sync turned off while the activity lives. On the intro screen, positive starts module
 * registration directly, while neutral swaps the screen in runLostKeyFlow and waits for one more
 * click. On that second screen, positive runs registration followed by a Bluetooth wipe and
 * restore of entry codes, and neutral launches factory reset. Child activities are started through
 * RxActivityResult, and only RESULT_OK lets a flow go on. A finished flow calls onLostKeyComplete
 * to close the activity, and any error is logged before the activity is recreated.
 */
package com.brabefen.luna.ui.settings.lock.unity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;

import base.BaseActivity;

import biweekly.util.ListMultimap;

import com.brabefen.ble2.BrabeFenBluetoothManager;
import com.brabefen.luna.R;
import com.brabefen.luna.ble2.BackgroundSyncTask;
import com.brabefen.luna.ble2.ManagedLockConnection;
import com.brabefen.luna.databinding.ActivityUnityLostKeyBinding;
import com.brabefen.luna.model.Lock;
import com.brabefen.luna.model.credential.Credential;
import com.brabefen.luna.model.entrycode.EntryCodeState;
import com.brabefen.luna.repository.LockRepository;
import com.brabefen.luna.system.credential.entrycode.EntryCodeSequenceDriverV2;
import com.brabefen.luna.ui.settings.reset.LockFactoryResetActivityV2;
import com.brabefen.luna.ui.setup.common.ViewAssignmentHelper;
import com.brabefen.luna.ui.setup.lock.unity.UnityModuleRegActivity;
import com.brabefen.luna.utils.BrabeFenUtils;
import com.brabefen.luna.utils.AuResult;
import com.brabefen.luna.utils.rx.FlowableToSingle;
import com.brabefen.luna.utils.rx.RetryWithDelay;
import com.brabefen.luna.utils.rx.Rx;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.august.ble2.exceptions.BluetoothException;

import dagger.hilt.android.AndroidEntryPoint;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.Flowable;
import io.reactivex.Maybe;
import io.reactivex.MaybeSource;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.disposables.Disposable;

import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import org.reactivestreams.Publisher;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx_activity_result2.Result;
import rx_activity_result2.RxActivityResult;

/**
 * Activity for the Lost Key Flow
 */
@AndroidEntryPoint
public class UnityLostKeyActivity extends BaseActivity {
    public static final Logger LOG = LoggerFactory.getLogger(UnityLostKeyActivity.class);
    /**
     * Key for the lock ID that createIntent puts and onCreate reads back.
     */
    private static final String EXTRA_LOCK_ID = "com.brabefen.lock_extras_key";
    @Inject public LockRepository lockRepository;

    public ActivityUnityLostKeyBinding binding;
    public Lock lock;
    public MaterialDialog dialog;
    /**
     * Handed to the entry-code driver during restore and shut down in onDestroy.
     */
    public final ManagedLockConnection connection = new ManagedLockConnection();

    public static Intent createIntent(Context context, Lock lock) {
        return new Intent(context, UnityLostKeyActivity.class).putExtra(EXTRA_LOCK_ID, lock.getID());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // stop all background sync operations until this is done
        BackgroundSyncTask.setEnabled(false);

        // getExtras() is dereferenced directly, so the activity must be started with the intent
        // built by createIntent.
        String lockID = getIntent().getExtras().getString(EXTRA_LOCK_ID);
        // Once openBleConnection succeeds, setLock replaces this with the connected lock instance.
        lock = lockRepository.lockFromDB(lockID);

        binding = ActivityUnityLostKeyBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        // The progress bar stays hidden until runRecoveryAfterRegistration starts the wipe.
        binding.unityLostKeyProgress.setVisibility(View.GONE);
        binding.unityLostKeyHeader.headerActionBarTitle.setText(R.string.lossKeyRecovery_action_bar_title);
        new ViewAssignmentHelper(binding.unityLostKeyHero, binding.unityLostKeyContent, binding.unityLostKeyButtonPositive, binding.unityLostKeyButtonNeutral)
                .hero(R.drawable.brabefen_graphic_gb_lost_key)
                .content(getString(R.string.lossKeyRecovery_introText_description))
                .posButton(R.string.lossKeyRecovery_introText_action_lockRecovery)
                .neutralButton(R.string.lossKeyRecovery_introText_action_factoryReset)
                .assign();

        // Each click on the intro screen starts its own flow. After an error the subscription
        // ends and the screen starts over.
        observeButtonClicks()
                .flatMapMaybe(this::handleDialogChoice)
                .as(Rx.autoDispose(this, Lifecycle.Event.ON_DESTROY))
                .subscribe(UnityLostKeyActivity::onLostKeyComplete, this::onLostKeyError);

        // The header back button opens the same confirmation dialog as a system back press.
        binding.unityLostKeyHeader.headerActionBarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPerformBackPress();
            }
        });
    }

    @Override
    public void onDestroy() {
        // The dialog is dismissed and dropped so it does not stay attached to a destroyed
        // activity, and a recreated instance builds its own.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }

        // These steps also run when onLostKeyError recreates the activity; the new instance's
        // onCreate then turns sync off again.
        connection.shutdownNow();
        // resume normal background sync operations
        BackgroundSyncTask.setEnabled(true);
        super.onDestroy();
    }

    @Override
    public void onPerformBackPress() {
        // The dialog is built once and reused; its positive action finishes the activity through
        // onExitConfirmed, and no handler is set for the negative action.
        if (dialog == null) {
            dialog = new MaterialDialog.Builder(this)
                    .title(R.string.lossKeyRecovery_abortActionSheet_title)
                    .content(R.string.lossKeyRecovery_abortActionSheet_description)
                    .positiveText(R.string.lossKeyRecovery_abortActionSheet_action_continue)
                    .negativeText(R.string.lossKeyRecovery_abortActionSheet_action_abort)
                    .onPositive((d, which) -> {
                        onExitConfirmed(d, which);
                    }).build();
        }
        dialog.show();
    }

    public final void onExitConfirmed(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
        finish();
    }

    public Observable<DialogAction> observeButtonClicks() {
        // Click values are ignored, and each click becomes the DialogAction for its button, so
        // subscribers only see POSITIVE or NEUTRAL.
        Observable<DialogAction> pos = Rx.clickRx(binding.unityLostKeyButtonPositive).map(UnityLostKeyActivity::positiveAction);
        Observable<DialogAction> neut = Rx.clickRx(binding.unityLostKeyButtonNeutral).map(UnityLostKeyActivity::neutralAction);
        return Observable.merge(pos, neut);
    }

    /**
     * Static because the result carries its activity: the instance returned by targetUI() is the
     * one finished here.
     */
    public static void onLostKeyComplete(Result<UnityLostKeyActivity> result) throws Exception {
        // resume normal background sync operations
        BackgroundSyncTask.setEnabled(true);
        result.targetUI().finish();
    }

    public void onLostKeyError(Throwable err) throws Exception {
        LOG.error("Error during lost key: {}", err, err);
        // recreate is posted to the UI thread because the error may arrive from a stream on
        // another thread; the new instance starts again at the intro screen.
        runOnUiThread(this::recreate);
    }

    public final MaybeSource<Result<UnityLostKeyActivity>> handleDialogChoice(DialogAction which) throws Exception {
        // POSITIVE goes straight to module registration, and NEUTRAL or any other action runs the
        // second step.
        return (which == DialogAction.POSITIVE)
                ? startModuleRegistration()
                : runLostKeyFlow();
    }

    public Maybe<Result<UnityLostKeyActivity>> runLostKeyFlow() {
        // bindViews runs first, and defer delays the new click subscription until after it, so it
        // listens on the rebound buttons. firstElement keeps only the first emitted result, and
        // the Maybe stays empty if the chosen flow never emits.
        return Completable.fromAction(this::bindViews)
                .andThen(Observable.defer(this::observeButtonClicks))
                .<Result<UnityLostKeyActivity>>flatMapMaybe(this::chooseRecovery)
                .firstElement();
    }

    public final MaybeSource<? extends Result<UnityLostKeyActivity>> chooseRecovery(DialogAction which) throws Exception {
        // recovery depends on the action button clicked
        if (which == DialogAction.POSITIVE) {
            // Registration must succeed first, and its result is then used to drive the wipe and
            // restore.
            return startModuleRegistration().flatMap(this::runRecoveryAfterRegistration);
        } else {
            // The factory reset activity receives the lock ID, and its result is filtered the same
            // way as the registration result.
            Intent intent = LockFactoryResetActivityV2.createIntent(this, lock.getID());
            return RxActivityResult.on(this)
                    .startIntent(intent)
                    .doOnSubscribe(UnityLostKeyActivity::logFactoryResetStart)
                    .firstElement()
                    .flatMap(UnityLostKeyActivity::toFactoryResetResult);
        }
    }

    public final void bindViews() throws Exception {
        // Uses the same helper as the intro screen but with raw resource ids for the second
        // screen.
        new ViewAssignmentHelper(binding.unityLostKeyHero, binding.unityLostKeyContent, binding.unityLostKeyButtonPositive, binding.unityLostKeyButtonNeutral)
                .hero(2131231356)
                .content(2132084846)
                .posButton(2132083861)
                .neutralButton(2132086710)
                .assign();
    }

    public Maybe<Result<UnityLostKeyActivity>> startModuleRegistration() {
        Intent intent = UnityModuleRegActivity.createIntent(this, lock.getID(), false);
        return RxActivityResult.on(this)
                .startIntent(intent)
                .doOnSubscribe(UnityLostKeyActivity::logModuleRegStart)
                .firstElement()
                .flatMap(UnityLostKeyActivity::toModuleRegResult);
    }

    public static void logModuleRegStart(Disposable disposable) throws Exception {
        LOG.debug("beginning module registration flow");
    }

    public static MaybeSource<Result<UnityLostKeyActivity>> toModuleRegResult(Result<UnityLostKeyActivity> result) throws Exception {
        LOG.debug("Module registration result: {}", result.resultCode());
        // Any code other than RESULT_OK, for example RESULT_CANCELED, yields Maybe.never(), so the
        // flow neither emits nor fails and the activity stays open on its current screen.
        return (result.resultCode() == RESULT_OK) ? Maybe.just(result) : Maybe.never();
    }

    public final Maybe<Result<UnityLostKeyActivity>> runRecoveryAfterRegistration(Result<UnityLostKeyActivity> result) throws Exception {
        // erase the pin codes on the lock, then restore the last-known entry code set
        result.targetUI().binding.unityLostKeyContent.setText(getString(R.string.lossKeyRecovery_wipeProgress_description));
        // UI changes go to the activity carried by the result instead of this one, so they land on
        // the instance that received the registration result.
        result.targetUI().binding.unityLostKeyProgress.setVisibility(View.VISIBLE);
        BrabeFenUtils.animateOut(result.targetUI().binding.unityLostKeyButtonPositive);
        BrabeFenUtils.animateOut(result.targetUI().binding.unityLostKeyButtonNeutral);

        // Order matters: the connection opens first, and setLock inside it stores the connected
        // lock that fetchAllEntryCodes and loadAndExecuteCodes read from the field. The Boolean
        // from clearing is discarded, and the chain ends by emitting the registration result so
        // onLostKeyComplete can finish the activity.
        return openBleConnection()
                .flatMap(UnityLostKeyActivity::clearPinCodes)
                .flatMap(this::fetchAllEntryCodes)
                .flatMapCompletable(this::loadAndExecuteCodes)
                .toSingleDefault(result)
                .toMaybe();
    }

    public static SingleSource<Boolean> clearPinCodes(Lock lock) throws Exception {
        return lock.clearPinCodesRx(false);
    }

    public Single<Lock> openBleConnection() {
        // Each emitted lock is checked for a connection error, so a failed attempt surfaces as a
        // BluetoothException.
        Flowable<Lock> flowable = lock.openBLConnection(null).flatMap(UnityLostKeyActivity::requireBluetooth);
        // timeout fails the stream if no item arrives within 10 seconds, and retryWhen
        // resubscribes through RetryWithDelay with 5 and 2 seconds. FlowableToSingle, using
        // hasOpenBLConnection, turns the stream into the Single, and the lock it emits is stored
        // by setLock.
        return flowable.timeout(10, TimeUnit.SECONDS)
                .retryWhen(new RetryWithDelay(5, 2, TimeUnit.SECONDS))
                .to(new FlowableToSingle<>(Lock::hasOpenBLConnection))
                .doOnSuccess(this::setLock);
    }

    public static Publisher<Lock> requireBluetooth(Lock lock) throws Exception {
        BrabeFenBluetoothManager.GetConnectionError err = lock.getBluetoothConnectionError();
        // A null error means the connection is usable; otherwise the error's text becomes the
        // exception message.
        return (err == null) ? Flowable.just(lock) : Flowable.error(new BluetoothException(err.toString()));
    }

    public static void logFactoryResetStart(Disposable disposable) throws Exception {
        LOG.debug("starting factory reset flow");
    }

    public static MaybeSource<Result<UnityLostKeyActivity>> toFactoryResetResult(Result<UnityLostKeyActivity> result) throws Exception {
        LOG.debug("Factory Reset result: {}", result.resultCode());
        return (result.resultCode() == RESULT_OK) ? Maybe.just(result) : Maybe.never();
    }

    /**
     * The Boolean from clearing pin codes is unused, and codes are read from the lock stored by
     * setLock.
     */
    public final SingleSource<? extends ListMultimap> fetchAllEntryCodes(Boolean ignored) throws Exception {
        return lock.getAllEntryCodesRx();
    }

    public final CompletableSource loadAndExecuteCodes(ListMultimap<EntryCodeState, Credential> multimap) throws Exception {
        // The driver's AuResult is unwrapped so that a Failure fails the whole recovery chain; on
        // success the value is dropped and only completion matters.
        return new EntryCodeSequenceDriverV2.Builder()
                .loadUnityCodesAndExecuteRx(multimap, lock, connection)
                .flatMap(UnityLostKeyActivity::unwrapPinResult)
                .toCompletable();
    }

    public static SingleSource<?> unwrapPinResult(AuResult result) throws Exception {
        // Only Failure and Success are handled; any other result type is reported as an
        // IllegalArgumentException.
        if (result instanceof AuResult.Failure) {
            return Single.error(((AuResult.Failure) result).getError());
        } else if (result instanceof AuResult.Success) {
            return Single.just(((AuResult.Success) result).getValue());
        }

        return Single.error(new IllegalArgumentException("wrong pin code execute result"));
    }

    public final void setLock(Lock lock) throws Exception {
        this.lock = lock;
    }

    /**
     * The Boolean from clickRx is ignored, since only which button fired matters.
     */
    public static DialogAction positiveAction(Boolean ignored) throws Exception {
        return DialogAction.POSITIVE;
    }

    public static DialogAction neutralAction(Boolean ignored) throws Exception {
        return DialogAction.NEUTRAL;
    }

}
