/*
 * Lets the user rename a house and replace or remove its photo. onCreate reads a house ID from the
 * intent, loads the local copy from the repository and fetches fresh data from the API, then
 * merges them into the shared house field that later actions read. Taps on the photo button go
 * through an Rx chain: a chooser dialog, then a permission or confirmation step, then
 * onPhotoSourceSelected, which starts the camera, the picker or a delete. Depending on a feature
 * flag, permissions go either through the two PermissionResultLauncher objects, whose state flows
 * drive a Compose dialog view, or through RxPermissions. One progressDialog field is reused by
 * load, save, upload and delete, and each of them replaces or dismisses it.
 */
package com.brabefen.luna.ui.settings;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Lifecycle;

import com.brabefen.luna.BuildConfig;
import com.brabefen.luna.R;
import com.brabefen.luna.database.DatabaseSyncProxy;
import com.brabefen.luna.databinding.ActivityHouseSettingsBinding;
import com.brabefen.luna.model.House;
import com.brabefen.luna.model.intermediary.AppFeaturesModel;
import com.brabefen.luna.network.http.BrabeFenAPIClient;
import com.brabefen.luna.repository.HouseRepository;
import com.brabefen.luna.ui.PermissionComposeViewUseCase;
import com.brabefen.luna.ui.PermissionDialogState;
import com.brabefen.luna.ui.common.PermissionCheckingType;
import com.brabefen.luna.utils.BrabeFenUtils;
import com.brabefen.luna.utils.Compatibility;
import com.brabefen.luna.utils.FlavorType;
import com.brabefen.luna.utils.FlavorUtilsKt;
import com.brabefen.luna.utils.PermissionResultLauncher;
import com.brabefen.luna.utils.PermissionResultLauncherKt;
import com.brabefen.luna.utils.libextensions.Lunabar;
import com.brabefen.luna.utils.photo.PhotoHelper;
import com.brabefen.luna.utils.photo.PhotoResultListener;
import com.brabefen.luna.utils.rx.Rx;
import com.brabefen.luna.utils.rx.RxPermissions;
import com.brabefen.luna.utils.rx.rxmaterialdialog.RxMaterialDialogBuilder;
import com.brabefen.luna.utils.rx.rxmaterialdialog.operators.ListSingleChoiceObservable;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import com.google.android.material.snackbar.Snackbar;
import dagger.hilt.android.AndroidEntryPoint;

import io.reactivex.Maybe;
import io.reactivex.MaybeSource;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.internal.operators.maybe.MaybeEmpty;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import kotlin.Unit;

import kotlinx.coroutines.flow.MutableStateFlow;
import kotlinx.coroutines.flow.StateFlowKt;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit2.HttpException;

/**
 * Hilt injects houseRepo while super.onCreate runs, so the repository can be used from onCreate
 * onward.
 */
@AndroidEntryPoint
public class HouseNameAndPhotoSettingsActivity extends BaseSettingsActivity {

    public static final Logger LOG = LoggerFactory.getLogger(HouseNameAndPhotoSettingsActivity.class);

    @Inject public HouseRepository houseRepo;
    /**
     * Created by initPhotoHelper in onCreate. Activity results, saved state and the
     * permission-granted callbacks all forward to it, so it must exist before any of them run.
     */
    public PhotoHelper photoHelper;

    /**
     * Rename dialog, built once by showNameEditDialog and reused on later opens; onDestroy
     * dismisses and clears it.
     */
    public MaterialDialog optionsDialog;
    /**
     * Shared by load, save, upload, delete and the delete-failed dialog. Each new operation
     * overwrites the reference, so a later dismiss only reaches the most recently assigned dialog.
     */
    public MaterialDialog progressDialog;

    /**
     * Null until the API load, its error fallback or state restore assigns it. showNameEditDialog
     * and buildPhotoSourceChooser return early on null, while saveName, uploadPhoto and
     * deleteHousePhoto read it directly and rely on it being set.
     */
    public House house;

    public PermissionResultLauncher cameraPermissionLauncher;

    public PermissionResultLauncher galleryPermissionLauncher;

    /**
     * The launcher callbacks set these flows to REQUEST or OPEN_SETTING, and the Compose dialog
     * callbacks set them back to NONE.
     */
    public final MutableStateFlow<PermissionDialogState> cameraPermissionState =
            StateFlowKt.MutableStateFlow(PermissionDialogState.NONE);
    public final MutableStateFlow<PermissionDialogState> galleryPermissionState =
            StateFlowKt.MutableStateFlow(PermissionDialogState.NONE);

    /**
     * Keyed by permission type so the Compose view can pair each flow with its type and pass that
     * type back to onPermissionDialogPositive, Negative and Dismissed. The double-brace
     * initializer creates an anonymous HashMap subclass.
     */
    public final Map<PermissionCheckingType, MutableStateFlow<PermissionDialogState>> permissionStates =
            new HashMap<PermissionCheckingType, MutableStateFlow<PermissionDialogState>>() {{
                put(PermissionCheckingType.getTakeHousePhoto(), cameraPermissionState);
                put(PermissionCheckingType.getChooseHousePhoto(), galleryPermissionState);
            }};

    public ActivityHouseSettingsBinding binding;

    /**
     * Only the house ID travels in the intent. The activity re-reads the house from the database
     * and the API, and the same key is reused for saved instance state.
     */
    public static Intent createIntent(Context context, @NonNull House house) {
        return new Intent(context, HouseNameAndPhotoSettingsActivity.class)
                .putExtra("com.brabefen.house_extras_key", house.getHouseID());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The binding must be inflated first, because every later step in onCreate and every
        // callback touches its views.
        binding = ActivityHouseSettingsBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        String houseID = getIntent().getStringExtra("com.brabefen.house_extras_key");

        // progress(true, 100) gives an indeterminate spinner. It stays up until onHouseLoaded,
        // onHouseUpdateError or onPause dismisses it.
        progressDialog = new MaterialDialog.Builder(this)
                .title(R.string.settings_update_loading_dialog_title)
                .progress(true, 100)
                .content(R.string.settings_update_loading_dialog_message)
                .show();

        // The local copy is read synchronously and captured by both the merge step and the error
        // handler, so a failed API call can still fall back to it.
        House localHouse = houseRepo.houseFromDB(houseID);

        // Fetch the house info from the API in background
        BrabeFenAPIClient.getHouseInfo(houseID)
                .map(updated -> mergeLoadedHouse(localHouse, updated)).observeOn(AndroidSchedulers.mainThread())
                .as(Rx.autoDispose(this))
                .subscribe(
                        this::onHouseLoaded,
                        (err) -> onHouseUpdateError(localHouse, err)
                );

        // Must run before the click stream is built, because onPhotoSourceSelected calls
        // photoHelper.
        initPhotoHelper();
        // throttleFirst drops any extra taps within one second, so a double tap opens one chooser.
        // The stream is disposed at ON_DESTROY. The third handler runs when the click stream
        // completes, not when a single permission is refused.
        Rx.clickRx(binding.houseSettingsHouseImageButton)
                .throttleFirst(1L, TimeUnit.SECONDS)
                .flatMapMaybe(this::buildPhotoSourceChooser)
                .flatMapMaybe(this::handlePhotoSourceChoice)
                .observeOn(AndroidSchedulers.mainThread())
                .as(Rx.autoDispose(this, Lifecycle.Event.ON_DESTROY))
                .subscribe(
                        this::onPhotoSourceSelected,
                        HouseNameAndPhotoSettingsActivity::logPermissionError,
                        HouseNameAndPhotoSettingsActivity::logPermissionDenied);

        binding.houseSettingsBackButtonRipple.setOnClickListener(this::onBackButtonClicked);
        binding.houseSettingsNameContainer.setOnClickListener(this::onNameContainerClicked);
        binding.houseSettingsActionBarRightButton.setOnClickListener(this::onSaveClicked);

        // Activity result launchers have to be registered before the activity is started, which is
        // why this happens in onCreate. Its three callbacks start the camera or move
        // cameraPermissionState to REQUEST or OPEN_SETTING.
        cameraPermissionLauncher = PermissionResultLauncherKt.registerForPermissionResult(
                this,
                Collections.singletonList(Compatibility.getCameraPermission()),
                null,
                FlavorUtilsKt.isChinaApp() || AppFeaturesModel.isPermissionOrderEnabled(),
                this::onCameraGranted,
                this::onCameraRequested,
                this::onCameraSettingsRequested
        );

        // Same wiring as the camera launcher, but for the image-reading permissions Compatibility
        // returns for this device; a grant opens the picker.
        galleryPermissionLauncher = PermissionResultLauncherKt.registerForPermissionResult(
                this,
                Compatibility.getReadMediaImagePermissionList(this),
                null,
                FlavorUtilsKt.isChinaApp() || AppFeaturesModel.isPermissionOrderEnabled(),
                this::onGalleryGranted,
                this::onGalleryRequested,
                this::onGallerySettingsRequested
        );

        // The Compose view watches every flow in permissionStates and reports each button press
        // with the matching PermissionCheckingType key.
        new PermissionComposeViewUseCase().invoke(
                binding.permissionComposeView,
                permissionStates,
                this::onPermissionDialogPositive,
                this::onPermissionDialogNegative,
                this::onPermissionDialogDismissed
        );
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The camera and picker results come back here. PhotoHelper then calls the listener set in
        // initPhotoHelper, whose onSuccess leads to uploadPhoto.
        photoHelper.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroy() {
        // Dismisses the rename dialog so it is not left attached to a destroyed window.
        if (optionsDialog != null) {
            optionsDialog.dismiss();
            optionsDialog = null;
        }

        // Both launchers are assigned in onCreate, so this assumes onCreate finished.
        cameraPermissionLauncher.unregister();
        galleryPermissionLauncher.unregister();

        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Only the dialog currently held in progressDialog is closed, and only when the activity
        // is not finishing.
        if (progressDialog != null && progressDialog.isShowing() &&
                !BrabeFenUtils.isActivityFinishing(this)) {
            progressDialog.dismiss();
        }
        super.onPause();
    }

    @Override
    public void onPerformBackPress() {
        // Compares the displayed name, which onNameDialogPositive changes without saving, with the
        // stored name. For example, stored "Home" and displayed "Cabin" brings up the discard
        // dialog; Discard goes back through onUnsavedDialogPositive, and Cancel just closes the
        // dialog.
        if (house != null && !binding.houseSettingsNameTextview.getText().toString().equals(house.getName())) {
            new MaterialDialog.Builder(this)
                    .title(R.string.settings_title_unsaved_changes)
                    .content(R.string.settings_message_unsaved_changes_on_back_house)
                    .positiveText(R.string.settings_action_discard_changes)
                    .negativeText(R.string.action_cancel)
                    .onPositive(this::onUnsavedDialogPositive)
                    .show();

            // Returning here keeps the activity open until the user confirms the discard.
            return;
        }

        super.onPerformBackPress();
    }

    @Override
    public void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);

        // Used when restore happens before any load has set house; the ID comes from the key that
        // onSaveInstanceState writes.
        if (house == null) {
            String houseId = savedState.getString("com.brabefen.house_extras_key");
            house = houseRepo.houseFromDB(houseId);
        }
        // photoHelper already exists, because onCreate runs before onRestoreInstanceState.
        photoHelper.onRestoreInstanceState(savedState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        photoHelper.onSaveInstanceState(outState);
        // If house has not loaded yet, the intent's ID is saved instead, so a restore can still
        // find the house.
        outState.putString("com.brabefen.house_extras_key", house != null ? house.getHouseID()
                : getIntent().getStringExtra("com.brabefen.house_extras_key"));
    }


    /**
     * Does nothing when the displayed name equals the stored one. Otherwise it shows a blocking
     * spinner, writes the name through the repository, syncs the house and reloads it from the
     * database; success hides Save, and failure shows an error dialog.
     */
    public void saveName() {
        String newName = binding.houseSettingsNameTextview.getText().toString();
        if (newName.equals(house.getName())) {
            return;
        }

        progressDialog = new MaterialDialog.Builder(this)
                .progress(true, 0)
                .title(R.string.settings_settings_save_name_title)
                .content(getString(R.string.settings_settings_save_name_body, newName))
                .build();

        progressDialog.show();

        // flatMap starts the sync only after setHouseName emits. observeOn moves the handlers to
        // the main thread because they touch views.
        houseRepo.setHouseName(house, newName)
                .flatMap(this::syncHouse)
                .observeOn(AndroidSchedulers.mainThread())
                .as(Rx.autoDispose(this))
                .subscribe(
                        this::onHouseNameSaved,
                        this::onSaveNameError
                );
    }

    /**
     * Only the first call creates and binds the helper; later calls keep the existing one and its
     * listener.
     */
    public final void initPhotoHelper() {
        if (photoHelper == null) {
            photoHelper = new PhotoHelper();
            PhotoResultListener listener = new PhotoResultListener() {

                @Override
                public void onSuccess(@NotNull Uri uri) {
                    // The captured or picked image URI is uploaded straight away, with no
                    // confirmation step.
                    uploadPhoto(uri);
                }

                @Override
                public void onFail(@NotNull Exception e) {
                    LOG.error("Error taking picture");
                }
            };

            photoHelper.bind(this, listener);
        }
    }

    /**
     * Runs on each URL that deleteHousePhotoRx emits. It records the URL as the house image and
     * marks the photo as default, which hides the remove option the next time
     * buildPhotoSourceChooser runs. It then queues a database write and passes the URL on
     * unchanged.
     */
    public final String applyPhotoUrl(String photoUrl) throws Exception {
        house.setImageUrl(photoUrl);
        house.setDefaultHousePhoto(true);
        houseRepo.writeToDBAsync(house);

        return photoUrl;
    }

    /**
     * Loads house.getImageUrl(), which applyPhotoUrl has just set, rather than the parameter.
     */
    public final void onPhotoDeleted(String photoUrl) throws Exception {
        dismissProgressDialog();
        Glide.with(this).load(house.getImageUrl()).into(binding.houseSettingsHouseImageButton);
    }

    public final void onDeletePhotoError(Throwable throwable) throws Exception {
        LOG.error("Error during delete photo:", throwable);
        dismissProgressDialog();

        // post queues the dialog on the button's message loop, so it appears after the progress
        // dialog has been dismissed.
        binding.houseSettingsHouseImageButton.post(this::showDeleteFailedDialog);
    }

    public final void showDeleteFailedDialog() {
        // Stored in progressDialog, so a later dismissProgressDialog also closes this error
        // dialog.
        progressDialog = new MaterialDialog.Builder(this)
                .title(R.string.settings_house_photo_remove_failed_error_title)
                .content(R.string.settings_house_photo_remove_failed_error_message)
                .positiveText(R.string.action_ok)
                .show();
    }

    /**
     * Returns Unit.INSTANCE because the launcher takes Kotlin function types. On a grant it starts
     * the camera and clears any permission dialog.
     */
    public final Unit onCameraGranted() {
        photoHelper.startCameraActivityForResult();
        cameraPermissionState.setValue(PermissionDialogState.NONE);

        return Unit.INSTANCE;
    }

    /**
     * The Compose view receives REQUEST through permissionStates under the take-photo key.
     */
    public final Unit onCameraRequested() {
        cameraPermissionState.setValue(PermissionDialogState.REQUEST);

        return Unit.INSTANCE;
    }

    /**
     * OPEN_SETTING reaches the Compose view the same way; its negative button then calls
     * launchSettings.
     */
    public final Unit onCameraSettingsRequested() {
        cameraPermissionState.setValue(PermissionDialogState.OPEN_SETTING);

        return Unit.INSTANCE;
    }

    /**
     * Gallery counterpart of onCameraGranted: it opens the picker and clears the dialog state.
     */
    public final Unit onGalleryGranted() {
        photoHelper.startSelectActivityForResult();
        galleryPermissionState.setValue(PermissionDialogState.NONE);

        return Unit.INSTANCE;
    }

    public final Unit onGalleryRequested() {
        galleryPermissionState.setValue(PermissionDialogState.REQUEST);

        return Unit.INSTANCE;
    }

    public final Unit onGallerySettingsRequested() {
        galleryPermissionState.setValue(PermissionDialogState.OPEN_SETTING);

        return Unit.INSTANCE;
    }

    /**
     * Resetting to NONE before launching means a later REQUEST is a new value. MutableStateFlow
     * does not re-emit a value equal to its current one, so without the reset the dialog could
     * fail to reappear.
     */
    public final Unit onPermissionDialogPositive(PermissionCheckingType type) {
        if (type instanceof PermissionCheckingType.TakeHousePhoto) {
            cameraPermissionState.setValue(PermissionDialogState.NONE);
            cameraPermissionLauncher.launch();
        } else if (type instanceof PermissionCheckingType.ChooseHousePhoto) {
            galleryPermissionState.setValue(PermissionDialogState.NONE);
            galleryPermissionLauncher.launch();
        }

        return Unit.INSTANCE;
    }

    /**
     * Opens the system settings through the matching launcher and leaves the state flow unchanged.
     */
    public final Unit onPermissionDialogNegative(PermissionCheckingType type) {
        if (type instanceof PermissionCheckingType.TakeHousePhoto) {
            cameraPermissionLauncher.launchSettings();
        } else if (type instanceof PermissionCheckingType.ChooseHousePhoto) {
            galleryPermissionLauncher.launchSettings();
        }

        return Unit.INSTANCE;
    }

    /**
     * Only clears the dialog state; no permission request or settings screen follows.
     */
    public final Unit onPermissionDialogDismissed(PermissionCheckingType type) {
        if (type instanceof PermissionCheckingType.TakeHousePhoto) {
            cameraPermissionState.setValue(PermissionDialogState.NONE);
        } else if (type instanceof PermissionCheckingType.ChooseHousePhoto) {
            galleryPermissionState.setValue(PermissionDialogState.NONE);
        }

        return Unit.INSTANCE;
    }

    /**
     * Runs before the switch to the main thread. With no local copy the API object becomes house;
     * otherwise the local object is updated in place and kept. Either way the result is queued for
     * a database write and passed on to onHouseLoaded.
     */
    public final House mergeLoadedHouse(House localHouse, House updated) throws Exception {
        if (localHouse == null) {
            house = updated;
        } else {
            localHouse.updateHouse(updated);
            house = localHouse;
        }

        houseRepo.writeToDBAsync(house);

        return house;
    }

    /**
     * Shows the merged house's name and photo, then closes the spinner shown in onCreate.
     */
    public final void onHouseLoaded(House loaded) throws Exception {
        binding.houseSettingsNameTextview.setText(loaded.getName());
        Glide.with(this).load(loaded.getImageUrl()).into(binding.houseSettingsHouseImageButton);
        progressDialog.dismiss();
    }

    /**
     * Falls back to the local copy. If that is null the views stay empty and house stays null,
     * which disables renaming and the photo chooser; the spinner is still dismissed and a short
     * snackbar is shown.
     */
    public final void onHouseUpdateError(House loadedHouse, Throwable e) throws Exception {
        house = loadedHouse;
        if (house != null) {
            binding.houseSettingsNameTextview.setText(house.getName());
            Glide.with(this).load(house.getImageUrl()).into(binding.houseSettingsHouseImageButton);
        }
        progressDialog.dismiss();

        LOG.error("Error updating House Settings UI for house ", e);

        Lunabar.with(binding.houseSettingsCoordinatorLayout)
                .message(R.string.error_generic_message_try_again)
                .duration(Snackbar.LENGTH_SHORT)
                .show();
    }

    /**
     * Passed to RxPermissions as its third argument for the gallery choice. The dialog can't be
     * cancelled by tapping outside it, and its positive button opens this app's system settings.
     */
    public void showGalleryPermissionRationale() {
        new MaterialDialog.Builder(this)
                .title(R.string.permission_gallery_title)
                .content(R.string.permission_gallery_rationale)
                .positiveText(R.string.action_settings)
                .negativeText(R.string.action_cancel)
                .onPositive(this::openGalleryAppSettings)
                .cancelable(false)
                .show();
    }

    /**
     * Camera counterpart, passed to RxPermissions for the take-photo choice.
     */
    public void showCameraPermissionRationale() {
        new MaterialDialog.Builder(this)
                .title(R.string.permission_camera_title)
                .content(R.string.permission_camera_rationale)
                .positiveText(R.string.action_settings)
                .negativeText(R.string.action_cancel)
                .onPositive(this::openCameraAppSettings)
                .cancelable(false)
                .show();
    }

    /**
     * The dialog and button arguments are ignored; they are there only to match the onPositive
     * callback signature.
     */
    public final void openCameraAppSettings(MaterialDialog dialog, DialogAction which) {
        Intent intent = BrabeFenUtils.getAppAndroidSettingsIntent();
        startActivity(intent);
    }

    public final void openGalleryAppSettings(MaterialDialog dialog, DialogAction which) {
        Intent intent = BrabeFenUtils.getAppAndroidSettingsIntent();
        startActivity(intent);
    }

    /**
     * Returns early until house is loaded. The dialog and its text watcher are built once. Each
     * open refills the field with the stored name rather than the displayed one and puts the
     * cursor at the end.
     */
    public void showNameEditDialog() {
        if (house == null) {
            return;
        }

        if (optionsDialog == null) {
            optionsDialog = new MaterialDialog.Builder(this)
                    .title(R.string.settings_rename)
                    .customView(R.layout.settings_name_edit_dialog_view, false)
                    .positiveText(R.string.action_use)
                    .negativeText(R.string.action_cancel)
                    .onPositive(this::onNameDialogPositive)
                    .build();

            View customView = optionsDialog.getCustomView();
            if (customView != null) {
                EditText input = customView.findViewById(R.id.settings_name_edittext);
                input.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        // no-op
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // isBlank treats whitespace-only text as empty, so an entry of "   "
                        // disables Use.
                        optionsDialog.getActionButton(DialogAction.POSITIVE).setEnabled(!s.toString().isBlank());
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // no-op
                    }
                });
            }
        }

        EditText input = optionsDialog.getCustomView().findViewById(R.id.settings_name_edittext);
        input.setText(house.getName());
        input.setSelection(input.getText().length());
        optionsDialog.show();
    }

    /**
     * Trims the entry before comparing. For example, with stored "Home", typing " Home " trims to
     * "Home", which matches, so Save is hidden and the displayed name is left as it was. Any other
     * non-empty value is displayed and Save is shown, but nothing is saved until onSaveClicked.
     */
    public final void onNameDialogPositive(MaterialDialog dialog, DialogAction which) {
        View customView = dialog.getCustomView();
        EditText input = customView.findViewById(R.id.settings_name_edittext);

        String updatedName = input.getText().toString().trim();
        if (TextUtils.isEmpty(updatedName) || updatedName.equals(house.getName())) {
            binding.houseSettingsActionBarRightButton.setVisibility(View.INVISIBLE);
        } else {
            binding.houseSettingsNameTextview.setText(updatedName);
            binding.houseSettingsActionBarRightButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Emits true only when the first button press is the positive one; firstElement ends the Maybe
     * after that press.
     */
    public Maybe<Boolean> buildCameraRationaleObservable() {
        return new RxMaterialDialogBuilder(this)
                .title(R.string.permission_camera_title)
                .content(R.string.permission_camera_rationale)
                .positiveText(R.string.action_continue)
                .negativeText(R.string.action_cancel)
                .observeButtonAction()
                .map(actionPair -> actionPair.second == DialogAction.POSITIVE)
                .firstElement();
    }

    /**
     * Used as the rationale source for the gallery choice (index 1) in handlePhotoSourceChoice.
     */
    public Maybe<Boolean> buildCameraDeniedDialog() {
        return new RxMaterialDialogBuilder(this)
                .title(R.string.permission_gallery_title)
                .content(R.string.permission_gallery_rationale)
                .positiveText(R.string.action_continue)
                .negativeText(R.string.action_cancel)
                .observeButtonAction()
                .map(actionPair -> actionPair.second == DialogAction.POSITIVE)
                .firstElement();
    }

    /**
     * Used as the confirmation step for the remove option (index 2); Continue lets the delete go
     * ahead.
     */
    public Maybe<Boolean> buildGalleryRationaleObservable() {
        return new RxMaterialDialogBuilder(this)
                .title(R.string.permission_generic_gallery)
                .content(R.string.permission_gallery_picture_rationale)
                .positiveText(R.string.action_next)
                .negativeText(R.string.action_cancel)
                .observeButtonAction()
                .map(actionPair -> actionPair.second == DialogAction.POSITIVE)
                .firstElement();
    }

    public final void onSaveClicked(View view) {
        saveName();
    }

    private void onBackButtonClicked(View view) {
        onPerformBackPress();
    }

    private void onNameContainerClicked(View view) {
        showNameEditDialog();
    }

    /**
     * Calls super directly to skip this class's unsaved-changes check, which would otherwise show
     * the same dialog again.
     */
    public final void onUnsavedDialogPositive(MaterialDialog dialog, DialogAction which) {
        super.onPerformBackPress();
    }

    /**
     * Returns an empty Maybe while house is null, so the tap is ignored. The option order, take
     * (0), pick (1) and remove (2), is what handlePhotoSourceChoice and onPhotoSourceSelected
     * expect. Remove is added only when the photo is not the default and the build's flavor type
     * matches one value.
     */
    public final MaybeSource<ListSingleChoiceObservable.ListSingleChoiceEvent> buildPhotoSourceChooser(Boolean clicked) throws Exception {
        if (house == null) {
            return Maybe.empty();
        }

        List<String> choices = new ArrayList<>();
        Collections.addAll(
                choices,
                getString(R.string.settings_take_photo_option),
                getString(R.string.settings_pick_photo_option)
        );

        if (!house.isDefaultHousePhoto() && BuildConfig.FLAVOR_TYPE == FlavorType.YALE) {
            choices.add(getString(R.string.settings_remove_photo_option));
        }

        return new RxMaterialDialogBuilder(this).title(R.string.settings_photo_option_title)
                .items(choices)
                .observeListCallback();
    }

    /**
     * With the permission-order flag on, indices 0 and 1 go to the launchers, whose granted
     * callbacks start the camera or picker directly, and an empty source is returned so nothing
     * flows downstream. With the flag off, RxPermissions requests the permission and emits the
     * index when granted. Any other index asks for confirmation, so index 2 followed by Continue
     * emits 2 and triggers the delete.
     */
    public final MaybeSource<Object> handlePhotoSourceChoice(ListSingleChoiceObservable.ListSingleChoiceEvent choice)
            throws Exception {
        if (choice.index == 0 || choice.index == 1) {
            if (AppFeaturesModel.isPermissionOrderEnabled()) {
                if (choice.index == 0) {
                    cameraPermissionLauncher.invoke(this, false);
                } else {
                    galleryPermissionLauncher.invoke(this, false);
                }

                return MaybeEmpty.INSTANCE;
            } else {
                RxPermissions rxPermissions = new RxPermissions(
                        this,
                        choice.index == 0 ? buildCameraRationaleObservable() : buildCameraDeniedDialog(),
                        choice.index == 0 ? this::showCameraPermissionRationale : this::showGalleryPermissionRationale);

                return rxPermissions.requestPermissions(
                        choice.index == 0 ?
                                Compatibility.getCameraPermission() :
                                Compatibility.getReadMediaImagePermission(this))
                        .map(granted -> toChoiceIndexIfGranted(choice, granted));
            }
        } else {
            return buildGalleryRationaleObservable()
                    .map(confirmed -> toChoiceIndexIfConfirmed(choice, confirmed));
        }
    }

    /**
     * When the permission is refused, MaybeEmpty.INSTANCE is emitted as a plain value rather than
     * ending the stream; onPhotoSourceSelected ignores it because it is not an Integer.
     */
    public static Object toChoiceIndexIfGranted(ListSingleChoiceObservable.ListSingleChoiceEvent event, Boolean granted) throws Exception {
        // we got done, let's pass this choice on and trigger the final result selection handling
        return granted ? event.index : MaybeEmpty.INSTANCE;
    }

    public static Object toChoiceIndexIfConfirmed(ListSingleChoiceObservable.ListSingleChoiceEvent event, Boolean confirmed) throws Exception {
        // we got done, let's pass this choice on and trigger the final result selection handling
        return confirmed ? event.index : MaybeEmpty.INSTANCE;
    }

    /**
     * Index 0 opens the camera, 1 the picker and 2 the delete, matching the chooser's order; any
     * other value is dropped.
     */
    public final void onPhotoSourceSelected(Object choice) throws Exception {
        // the result should be a Integer, so let's handle this
        if (choice instanceof Integer) {
            int index = (int) choice;
            if (index == 0) {
                photoHelper.startCameraActivityForResult();
            } else if (index == 1) {
                photoHelper.startSelectActivityForResult();
            } else if (index == 2) {
                deleteHousePhoto();
            }
        }
    }

    /**
     * This is the click stream's error handler. Once it runs, that subscription has ended, so
     * later taps no longer open the chooser.
     */
    public static void logPermissionError(Throwable throwable) throws Exception {
        LOG.error("Error during permissions:", throwable);
    }

    public static void logPermissionDenied() throws Exception {
        LOG.debug("User did not grant permissions.");
    }

    /**
     * Shows a transparent upload view, deletes the photo remotely, records the returned URL
     * through applyPhotoUrl and reloads the image. It reads house directly; the chooser only
     * reaches here when house is set.
     */
    public final void deleteHousePhoto() {
        showUploadProgress();

        houseRepo.deleteHousePhotoRx(house.getHouseID())
                .map(this::applyPhotoUrl)
                .observeOn(AndroidSchedulers.mainThread())
                .as(Rx.autoDispose(this, Lifecycle.Event.ON_DESTROY))
                .subscribe(
                        this::onPhotoDeleted,
                        this::onDeletePhotoError
                );
    }

    /**
     * Runs a database sync for the house, then reloads it from the database; the reload happens
     * whatever the sync reports.
     */
    public final SingleSource<House> syncHouse(House updatedHouse) throws Exception {
        return DatabaseSyncProxy.performHouseSync(this, updatedHouse.getHouseID())
                .map(didSucceed -> reloadHouseFromDB(updatedHouse, didSucceed));
    }

    /**
     * didSucceed is ignored, so the database copy is returned whether or not the sync succeeded.
     */
    public final House reloadHouseFromDB(House updatedHouse, Boolean didSucceed) throws Exception {
        return houseRepo.houseFromDB(updatedHouse.getHouseID());
    }

    /**
     * Hides Save because the displayed name now matches what was stored.
     */
    public final void onHouseNameSaved(House updated) throws Exception {
        LOG.info("House name updated.");
        if (binding != null) {
            binding.houseSettingsActionBarRightButton.setVisibility(View.INVISIBLE);
        }

        progressDialog.dismiss();
    }

    /**
     * For HTTP errors the response body is logged as well. The message is then mapped and the
     * dialog shown through runOnUiThread.
     */
    public final void onSaveNameError(Throwable throwable) throws Exception {
        if (throwable instanceof HttpException) {
            HttpException httpException = (HttpException) throwable;
            LOG.error("Error updating name for house {}\n{}", house, BrabeFenUtils
                    .getStringFromResponse(httpException), throwable);
        } else {
            LOG.error("Error updating name for house {}", house, throwable);
        }

        dismissProgressDialog();

        String message = getErrorMessage(throwable, getString(R.string.error_house_name_failed));
        BrabeFenUtils.runOnUiThread(this, () -> showSaveErrorDialog(message));
    }

    /**
     * The null check covers a call that comes before any dialog has been created.
     */
    public final void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    public final void showSaveErrorDialog(String message) {
        new MaterialDialog.Builder(this)
                .title(R.string.error_house_name_email_dialog_title)
                .content(message)
                .show();
    }

    /**
     * Returns the first matching message, for example HttpException with code 403 gives the
     * forbidden text. Anything else, such as HTTP 500, keeps defaultMessage and is logged.
     */
    public final String getErrorMessage(Throwable throwable, String defaultMessage) {
        String message = defaultMessage;
        if (throwable instanceof UnknownHostException) {
            message = getString(R.string.error_internet_not_reachable);
        } else if (throwable instanceof HttpException && ((HttpException) throwable).code() == 403) {
            message = getString(R.string.error_internet_forbidden);
        } else if (throwable instanceof SocketTimeoutException) {
            message = getString(R.string.error_internet_request_timeout);
        } else {
            LOG.error("Update house name or photo unknown error", throwable);
        }

        return message;
    }

    /**
     * The chosen image is shown with a cross-fade before the upload finishes. The progress dialog
     * is created only when the activity is not finishing. The upload result is handled on the main
     * thread.
     */
    public final void uploadPhoto(Uri imageUri) {
        Glide.with(this).load(imageUri).transition(DrawableTransitionOptions.withCrossFade())
                .into(binding.houseSettingsHouseImageButton);
        if (!isFinishing()) {
            progressDialog = new MaterialDialog.Builder(this)
                    .progress(true, 0)
                    .title(R.string.settings_house_photo_update_title)
                    .content(R.string.settings_house_photo_update_message)
                    .show();
        }

        house.updatePicture(imageUri, this).observeOn(AndroidSchedulers.mainThread()).as(Rx.autoDispose(this)).subscribe(
                this::onPictureUpdated,
                this::onPictureUpdateError
        );
    }

    /**
     * The success flag is not checked; any emitted value counts as done.
     */
    public final void onPictureUpdated(Boolean success) throws Exception {
        LOG.debug("Successfully updated house picture.");
        progressDialog.dismiss();
    }

    public final void showUploadProgress() {
        // build rather than show gives access to the window before display. A ColorDrawable of 0
        // has zero alpha, so only the custom view is visible.
        progressDialog = new MaterialDialog.Builder(this)
                .customView(R.layout.settings_upload_photo_view, false)
                .build();

        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        progressDialog.show();
    }

    /**
     * Uses the shared mapping, with the picture-specific text as the default message.
     */
    public final void onPictureUpdateError(Throwable throwable) throws Exception {
        dismissProgressDialog();

        String errorMessage = getErrorMessage(throwable, getString(R.string.error_house_picture_failed));
        new MaterialDialog.Builder(this)
                .title(R.string.error_house_picture_dialog_title)
                .content(errorMessage)
                .show();
    }
}
