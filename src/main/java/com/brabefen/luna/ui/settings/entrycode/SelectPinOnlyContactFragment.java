/*
 * Names a new PIN-only user, either from two typed name fields or from a picked phone contact,
 * stores that User in the activity-wide ManageEntryCodeViewModel, and navigates on to the PIN
 * list. onCreateView wires all of it. Text watchers keep the continue button in step with the name
 * fields, and editor actions move focus or submit. A click stream on the import button runs the
 * contacts permission steps before the system picker opens. The picked contact returns through
 * onActivityResult, which reads the name and mobile number and validates the number against the
 * house ID stored by the house observer. Both paths refuse to navigate when the house has no owned
 * locks.
 */
package com.brabefen.luna.ui.settings.entrycode;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Pair;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.Navigation;

import base.BaseEntryCodeFragment;

import com.brabefen.luna.R;
import com.brabefen.luna.commons.ResOrString;
import com.brabefen.luna.databinding.FragmentSelectPinContactBinding;
import com.brabefen.luna.model.House;
import com.brabefen.luna.model.User;
import com.brabefen.luna.model.credential.CredentialType;
import com.brabefen.luna.ui.settings.usecase.InviteePhoneNumberValidationUseCase;
import com.brabefen.luna.utils.BrabeFenUtils;
import com.brabefen.luna.utils.libextensions.Lunabar;
import com.brabefen.luna.utils.rx.Rx;
import com.brabefen.luna.utils.rx.RxPermissions;
import com.brabefen.luna.utils.rx.rxmaterialdialog.RxMaterialDialogBuilder;
import com.brabefen.luna.viewmodel.ManageEntryCodeViewModel;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.snackbar.Snackbar;

import dagger.hilt.android.AndroidEntryPoint;

import io.reactivex.Maybe;
import io.reactivex.MaybeSource;

import java.util.Collections;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lets the user enter a name or pick a phone contact for a new PIN-only user, asking for the
 * contacts permission when required, and stores the resulting user in the view model.
 */
@AndroidEntryPoint
public class SelectPinOnlyContactFragment extends BaseEntryCodeFragment {

    public static final Logger logger = LoggerFactory.getLogger(SelectPinOnlyContactFragment.class);

    /**
     * Passed to startActivityForResult; onActivityResult ignores any result that does not carry
     * this code.
     */
    public final int pickRequestCode = 43774;
    public FragmentSelectPinContactBinding binding;
    /**
     * Obtained from the activity's ViewModelProvider, so the user set here is shared with the
     * other screens of that activity.
     */
    public ManageEntryCodeViewModel manageEntryCodeViewModel;
    /**
     * Written by storeHouseId whenever the house LiveData emits, and read by phone validation; it
     * stays null until the first house value arrives.
     */
    public String houseId;

    @Inject
    public InviteePhoneNumberValidationUseCase inviteePhoneNumberValidationUseCase;

    public static SelectPinOnlyContactFragment newInstance() {
        return new SelectPinOnlyContactFragment();
    }

    public SelectPinOnlyContactFragment() {
        super();
    }

    /**
     * Observer for the credential type: PIN selects the PIN title text, and every other type
     * selects the entry-code text.
     */
    public final void updateTitleForCredentialType(@NonNull CredentialType credentialType) {
        final int messageId = credentialType == CredentialType.PIN ?
                R.string.select_contact_title_pin_message :
                R.string.select_contact_title_entry_code_message;

        binding.selectContactTitleMessage.setText(messageId);
    }

    public final void storeHouseId(@NonNull House house) {
        houseId = house.getHouseID();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        binding = FragmentSelectPinContactBinding.inflate(inflater, container, false);
        Collections.sort(User.getAll(), User.NAME_COMPARATOR);

        logger.debug("We are not collecting phone number this time, showing the name field");
        binding.selectContactCollectNameContainer.getRoot().setVisibility(View.VISIBLE);

        binding.selectContactCollectNameContainer.userNameFirstNameField.setOnEditorActionListener(this::onFirstNameEditorAction);
        binding.selectContactCollectNameContainer.userNameLastNameField.setOnEditorActionListener(this::onLastNameEditorAction);
        // Sets the initial enabled state of the continue button; the watchers added next keep it
        // current on every edit.
        updateContinueButton();
        addNameTextWatchers();

        // Must be obtained before the observers below are registered and before any click or
        // activity result can use it.
        manageEntryCodeViewModel = new ViewModelProvider(requireActivity()).get(ManageEntryCodeViewModel.class);

        // Each click first resolves to a dialog action, then to a permission result, and only a
        // granted result opens the picker. The subscription is disposed on ON_DESTROY, and errors
        // from any step are logged.
        Rx.clickRx(binding.getRoot().findViewById(R.id.selectContact_importContactsButton))
                .flatMapMaybe(this::requestContactPermission)
                .flatMapMaybe(this::requestContactsAfterDialog)
                .as(Rx.autoDispose(this, Lifecycle.Event.ON_DESTROY))
                .subscribe(this::onPermissionResult, SelectPinOnlyContactFragment::onPermissionError);

        // Both observers are tied to the view lifecycle, so they stop when the view is destroyed
        // even if the fragment lives on.
        manageEntryCodeViewModel.getCredentialTypeLive().observe(getViewLifecycleOwner(), this::updateTitleForCredentialType);
        manageEntryCodeViewModel.getHouse().observe(getViewLifecycleOwner(), this::storeHouseId);
        binding.pinCodeContinue.setOnClickListener(this::onContinueClicked);

        return binding.getRoot();
    }

    /**
     * Enabled only when both fields hold at least one character. Whitespace counts, since
     * TextUtils.isEmpty checks only length.
     */
    public final void updateContinueButton() {
        binding.pinCodeContinue.setEnabled(!TextUtils.isEmpty(binding.selectContactCollectNameContainer.userNameFirstNameField.getText())
                && !TextUtils.isEmpty(binding.selectContactCollectNameContainer.userNameLastNameField.getText()));
    }

    /**
     * One watcher is shared by both fields; only afterTextChanged acts, re-evaluating the button
     * after each edit.
     */
    public final void addNameTextWatchers() {
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable editable) {
                updateContinueButton();
            }
        };
        binding.selectContactCollectNameContainer.userNameFirstNameField.addTextChangedListener(watcher);
        binding.selectContactCollectNameContainer.userNameLastNameField.addTextChangedListener(watcher);
    }

    /**
     * Treats Done, Next, or a key-down of either Enter key as a request to move to the last-name
     * field. Returning true consumes the event, and false leaves it to default handling.
     */
    public final boolean onFirstNameEditorAction(@NonNull TextView view, int actionId, KeyEvent keyEvent) {
        if (actionId == EditorInfo.IME_ACTION_DONE ||
                actionId == EditorInfo.IME_ACTION_NEXT ||
                (keyEvent != null && keyEvent.getAction() == KeyEvent.ACTION_DOWN &&
                        (keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER ||
                        keyEvent.getKeyCode() == KeyEvent.KEYCODE_NUMPAD_ENTER))) {
            binding.selectContactCollectNameContainer.userNameLastNameField.requestFocus();
            return true;
        }
        return false;
    }

    /**
     * Same triggers as the first-name field, but here the keyboard is hidden and continueClick()
     * runs. Submission can therefore happen even while the continue button is disabled, which is
     * why continueClick() repeats the empty-field check.
     */
    private boolean onLastNameEditorAction(@NonNull TextView view, int actionId, KeyEvent keyEvent) {
        if (actionId == EditorInfo.IME_ACTION_DONE ||
                actionId == EditorInfo.IME_ACTION_NEXT ||
                (keyEvent != null && keyEvent.getAction() == KeyEvent.ACTION_DOWN &&
                        (keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER ||
                        keyEvent.getKeyCode() == KeyEvent.KEYCODE_NUMPAD_ENTER))) {
            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(binding.getRoot().getWindowToken(), 0);
            continueClick();
            return true;
        }
        return false;
    }

    /**
     * Reads the house value held at this moment. A house not yet loaded, or one whose ownedLocks
     * is null or empty, counts as having no locks.
     */
    public final boolean areLocksEmpty() {
        House house = manageEntryCodeViewModel.getHouse().getValue();
        if (house == null || house.ownedLocks() == null || house.ownedLocks().isEmpty()) {
            logger.error("House Locks are empty, stop processing");
            return true;
        }
        return false;
    }

    // region [Contact Handling]
    private MaybeSource<DialogAction> requestContactPermission(Boolean bool) {
        boolean isGranted = RxPermissions.isGranted(requireContext(), Manifest.permission.READ_CONTACTS);
        if (isGranted) {
            return Maybe.just(DialogAction.POSITIVE);
        }
        return new RxMaterialDialogBuilder(requireActivity())
                .title(R.string.read_contacts_permission_title)
                .content(R.string.read_contacts_permission_content)
                .positiveText(R.string.read_contacts_permission_positive)
                .negativeText(R.string.read_contacts_permission_negative)
                .observeButtonAction()
                .map(SelectPinOnlyContactFragment::getDialogAction)
                .firstElement();
    }

    /**
     * Only a POSITIVE answer goes on to the permission request. Any other button yields an empty
     * Maybe, so onPermissionResult is not called and the picker does not open.
     */
    private MaybeSource<Boolean> requestContactsAfterDialog(DialogAction dialogAction) {
        if (dialogAction == DialogAction.POSITIVE) {
            return new RxPermissions(requireContext(), Maybe.just(false), this::showContactsPermissionDialog)
                    .requestPermissions(Manifest.permission.READ_CONTACTS);
        }
        return Maybe.empty();
    }

    private static DialogAction getDialogAction(Pair<?, DialogAction> pair) throws Exception {
        return pair.second;
    }

    /**
     * Only an explicit TRUE opens the picker; false or null does nothing.
     */
    private void onPermissionResult(Boolean granted) throws Exception {
        if (Boolean.TRUE.equals(granted)) {
            this.launchContactPicker();
        }
    }
    private static void onPermissionError(Throwable throwable) throws Exception {
        logger.error("Error: ", throwable);
    }

    /**
     * Dialog whose positive button opens this app's system settings page through openAppSettings.
     * The negative button has no handler.
     */
    public void showContactsPermissionDialog() {
        new MaterialDialog.Builder(requireContext())
                .title(R.string.read_contacts_permission_denied_dialog_heading)
                .content(R.string.read_contacts_permission_content)
                .positiveText(R.string.app_settings_button)
                .negativeText(R.string.read_contacts_permission_negative)
                .onPositive(this::openAppSettings)
                .show();
    }

    /**
     * Requests a single phone entry rather than a whole contact by pairing the contacts URI with
     * the phone item type. The result returns to onActivityResult under pickRequestCode.
     */
    public void launchContactPicker() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setDataAndType(ContactsContract.Contacts.CONTENT_URI, ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
        startActivityForResult(intent, pickRequestCode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled picks and results for other request codes fall through untouched.
        if(resultCode == Activity.RESULT_OK && requestCode == pickRequestCode){
            Uri contactUri = data.getData();
            String phone = getContactPhoneNumber(contactUri);
            String contactName = getContactName(contactUri);

            // Both lookups must yield text. When the phone lookup came back empty,
            // getContactPhoneNumber has already shown its own message before this one.
            if(TextUtils.isEmpty(contactName) || TextUtils.isEmpty(phone)) {
                Lunabar.with(binding.coordinatorLayoutF)
                        .message(R.string.lunabar_invalid_contact)
                        .duration(Snackbar.LENGTH_LONG)
                        .show();
                return;
            }

            logger.info("User wants to invite via phone number");
            String sanitizedPhoneNumber;
            try {
                // The sanitized number returned here is stored on the user, not the raw one. Any
                // failure other than the two handled below is logged, a message is shown, and the
                // pick is dropped.
                sanitizedPhoneNumber = inviteePhoneNumberValidationUseCase.invoke(houseId, phone, null);
            } catch (InviteePhoneNumberValidationUseCase.Companion.InviteePhoneNumberValidationException.PhoneNumberFormatException exception) {
                Lunabar.with(binding.coordinatorLayoutF)
                        .message(getString(R.string.documentation_link_invalid_phone_number_format, getString(R.string.url_documentation_phone_format)))
                        .duration(Snackbar.LENGTH_LONG)
                        .show();
                return;
            } catch (InviteePhoneNumberValidationUseCase.Companion.InviteePhoneNumberValidationException.PhoneNumberUsedByAnotherUserException exception) {
                // This failure message uses the default duration, unlike the format and generic
                // messages.
                Lunabar.with(binding.coordinatorLayoutF)
                        .message(getString(R.string.error_phone_number_already_in_use, exception.getUser().fullName()))
                        .show();
                return;
            } catch (Exception e) {
                logger.debug("Error validating phone number", e);
                Lunabar.with(binding.coordinatorLayoutF)
                        .message(R.string.lunabar_invalid_phone_number)
                        .duration(Snackbar.LENGTH_LONG)
                        .show();
                return;
            }

            // Splits at the first space. For example, "Ada Lovelace King" gives first "Ada" and
            // last "Lovelace King", while "Cher" gives first "Cher" and an empty last name.
            int spaceIndex = contactName.indexOf(" ");
            User user;
            if (spaceIndex == -1) {
                String name = contactName;
                user = new User(name, "");
            }
            else {
                String firstName = contactName.substring(0, spaceIndex);
                String lastName = contactName.substring(spaceIndex + 1);
                user = new User(firstName, lastName);
            }
            //Set the phone number
            user.setPhoneNumber(sanitizedPhoneNumber);
            // The user is stored before the lock check, so it stays in the view model even when
            // navigation is refused below. continueClick() checks locks first instead.
            manageEntryCodeViewModel.setUser(user);

            if (areLocksEmpty()) {
                showLocksEmptyMessage();
                return;
            }

            // Navigation goes through the add-user nav host by action ID, not through the current
            // fragment's own controller.
            Navigation
                    .findNavController(requireActivity(), R.id.nav_host_add_user_pin_only)
                    .navigate(R.id.actionSelectUserPinList);
        }
    }

    private void onContinueClicked(View view) {
       continueClick();
    }

    /**
     * Reached from the continue button and from the last-name editor action. It needs both fields
     * non-empty, then a house with locks, before the user is created and navigation happens.
     */
    public void continueClick() {
        String firstName = binding.selectContactCollectNameContainer.userNameFirstNameField.getText().toString();
        String lastName = binding.selectContactCollectNameContainer.userNameLastNameField.getText().toString();
        if (!TextUtils.isEmpty(firstName) && !TextUtils.isEmpty(lastName)) {
            if (areLocksEmpty()) {
                showLocksEmptyMessage();
            } else {
                // sanitizeName returns each name part as a resource-or-string value, which
                // resolve() turns into text using the current Resources. The emptiness check above
                // used the raw text, but the sanitized values are what end up on the User.
                android.util.Pair<ResOrString, ResOrString> sanitizedNames =
                        BrabeFenUtils.sanitizeName(binding.selectContactCollectNameContainer.userNameFirstNameField.getText(), binding.selectContactCollectNameContainer.userNameLastNameField.getText());

                logger.debug("Creating user with sanitized name ");

                //Create user and navigate
                Resources resources = getResources();
                manageEntryCodeViewModel.setUser(new User(
                        sanitizedNames.first.resolve(resources),
                        sanitizedNames.second.resolve(resources)));
                Navigation
                        .findNavController(requireActivity(), R.id.nav_host_add_user_pin_only)
                        .navigate(R.id.actionSelectUserPinList);
            }
        } else {
            Lunabar.with(binding.coordinatorLayoutF)
                    .message(R.string.lunabar_invalid_name)
                    .duration(Snackbar.LENGTH_SHORT)
                    .show();
        }
    }

    public final void showLocksEmptyMessage() {
        Lunabar.with(binding.coordinatorLayoutF)
                .message(getString(R.string.lunabar_pin_code_no_locks))
                .duration(Snackbar.LENGTH_SHORT)
                .show();
    }

    /**
     * Looks up the mobile number for the picked URI and returns an empty string when no row
     * matches, showing an invalid-number message in that case.
     */
    private String getContactPhoneNumber(Uri data) {
        logger.trace("Got a contact result: ");
        String contactUri = data.getLastPathSegment();

        // Query the mobile number of the picked entry
        String[] selectionArgs = new String[]{String.valueOf(contactUri), String.valueOf( ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)};
        Cursor phoneCursor = getActivity().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, "_id = ? and data2 = ?", selectionArgs, null);

        // Let's just get the first phone

        String phoneNumber = "";
        // Only the first matching row is read; the cursor is closed whether or not a row was
        // found.
        int phoneIndex = phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
        if (phoneCursor.moveToFirst()) {
            phoneNumber = phoneCursor.getString(phoneIndex);
            logger.debug("Got phone: NUMBER ");
        } else {
            logger.warn("No results");
        }
        phoneCursor.close();

        if(TextUtils.isEmpty(phoneNumber)) {
            Lunabar.with(binding.coordinatorLayoutF)
                    .message(R.string.lunabar_invalid_phone_number)
                    .duration(Snackbar.LENGTH_LONG)
                    .show();
        }
        return phoneNumber;
    }

    /**
     * Reads the display name from the first row of the picked URI, falling back to column 0 when
     * that column is absent. Returns null when the cursor has no rows.
     */
    private String getContactName(Uri data) {
        Cursor cursor = requireActivity().getContentResolver().query(data, null, null, null, null);
        String name = null;
        if (cursor.moveToFirst()) {
            int columnIndex = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
            name = cursor.getString((columnIndex < 0) ? 0 : columnIndex);
        }
        cursor.close();
        logger.debug("Contact Name: ");
        return name;
    }

    /**
     * The signature matches the dialog's button callback; both parameters are ignored, and the
     * settings intent comes from BrabeFenUtils.
     */
    public final void openAppSettings(@NonNull MaterialDialog materialDialog, @NonNull DialogAction which){
        startActivity(BrabeFenUtils.getAppAndroidSettingsIntent());
    }
    // endregion
}
