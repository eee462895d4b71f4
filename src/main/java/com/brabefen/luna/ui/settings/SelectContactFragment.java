/*
 * Lets the user choose someone to invite to a household from one of three sources. These are
 * locally stored app users, the device address book through a contact picker, or a new contact
 * made in CreateNewContactFragment. Each source ends by pushing a User into
 * userSelectionProcessor, which the host reads through selectedContact(). Requests to show another
 * fragment go out through displayFragmentSignal(). The address-book path checks READ_CONTACTS
 * first, asks in a dialog if needed, and then requests it, and only a granted result opens the
 * picker. A picked contact's mobile number is checked for the house before the User is emitted,
 * and failures appear as snackbars on the host's coordinator layout.
 */
package com.brabefen.luna.ui.settings;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;

import com.brabefen.luna.R;
import com.brabefen.luna.analytics.common.TrackAndroidPage;
import com.brabefen.luna.analytics.guestList.GuestListAnalytic;
import com.brabefen.luna.analytics.guestList.model.InviteOptionPageEvents;
import com.brabefen.luna.databinding.CellGuestListV2UserBinding;
import com.brabefen.luna.databinding.FragmentSelectContactBinding;
import com.brabefen.luna.model.User;
import com.brabefen.luna.model.intermediary.UserData;
import com.brabefen.luna.model.intermediary.UserData_Table;
import com.brabefen.luna.ui.BaseFragment;
import com.brabefen.luna.ui.settings.usecase.InviteePhoneNumberValidationUseCase;
import com.brabefen.luna.utils.BrabeFenUtils;
import com.brabefen.luna.utils.KtExtensionsKt;
import com.brabefen.luna.utils.libextensions.Lunabar;
import com.brabefen.luna.utils.rx.Rx;
import com.brabefen.luna.utils.rx.RxPermissions;
import com.brabefen.luna.utils.rx.rxmaterialdialog.RxMaterialDialogBuilder;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.snackbar.Snackbar;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.raizlabs.android.dbflow.sql.language.SQLite;

import dagger.hilt.android.AndroidEntryPoint;

import io.reactivex.Flowable;
import io.reactivex.Maybe;
import io.reactivex.MaybeSource;
import io.reactivex.Observable;
import io.reactivex.processors.PublishProcessor;
import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This {@link Fragment} houses the logic for allowing a user to select a contact from their
 * address book to invite to a household.
 */
@AndroidEntryPoint
public class SelectContactFragment extends BaseFragment {
    /**
     * Also returned by getLogger so the inner adapter can log parse failures.
     */
    public static final Logger logger = LoggerFactory.getLogger(SelectContactFragment.class);

    /**
     * A final int with an initializer is a constant, so onActivityResult can use it as a switch
     * case label.
     */
    public final int contactPickRequestCode = 43774;
    /**
     * Found in the host activity during onCreateView; findViewById gives null if the host has no
     * such view, and getContactPhone checks for that before showing its snackbar.
     */
    public CoordinatorLayout coordinatorLayout;

    /**
     * A publish processor replays nothing, so a subscriber added after a selection misses it; the
     * same holds for the subject below.
     */
    public final PublishProcessor<User> userSelectionProcessor = PublishProcessor.create();
    public final PublishSubject<Fragment> displayFragmentSubject = PublishSubject.create();

    @Inject
    public InviteePhoneNumberValidationUseCase inviteePhoneNumberValidationUseCase;

    /**
     * The last user emitted, from any of the three selection paths.
     */
    public User selectedUser;

    /**
     * Stays null when the fragment has no arguments; it is passed to phone validation and to
     * CreateNewContactFragment.
     */
    public String houseId;

    /**
     * Creates a new instance of the {@link SelectContactFragment} which houses the logic for selecting
     * contacts from an address book to invite to a household. The fragment reports back via the
     * Observables {@link #selectedContact()} and {@link #displayFragmentSignal()}.
     *
     * @param houseId - the ID for the household to which the user is inviting someone.
     * @return the new fragment
     */
    public static SelectContactFragment newInstance(String houseId) {
        // Sized for the one key that onCreate reads back.
        Bundle bundle = new Bundle(1);
        bundle.putString("com.brabefen.house_extras_key", houseId);
        SelectContactFragment selectContactFragment = new SelectContactFragment();
        selectContactFragment.setArguments(bundle);
        return selectContactFragment;
    }

    public static Logger getLogger() {
        return logger;
    }

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            houseId = args.getString("com.brabefen.house_extras_key");
        }

        new TrackAndroidPage(this, InviteOptionPageEvents.InviteOptionPage.INSTANCE, InviteOptionPageEvents.InviteOptionPageDuration::new);
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        final FragmentSelectContactBinding binding = FragmentSelectContactBinding.inflate(inflater, container, false);

        // The snackbar target for every message in this fragment.
        coordinatorLayout = requireActivity().findViewById(R.id.cl_main_menu_master_container_coordinator_layout);

        // Only stored rows with a userID, a phone and an email are listed; rows missing any of
        // them never appear.
        List<UserData> listUserData = SQLite.select().from(UserData.class)
                                            .where(UserData_Table.userID.isNotNull())
                                            .and(UserData_Table.phone.isNotNull())
                                            .and(UserData_Table.email.isNotNull())
                                            .queryList();

        List<User> listUser = new ArrayList<>(listUserData.size());

        for (UserData userData : listUserData) {
            listUser.add(new User(userData));
        }

        // List.remove(Object) drops the first element equal to the current user, so the inviter is
        // not offered as a contact.
        listUser.remove(User.currentUser());

        // Sorting happens before the list reaches the adapter, so click positions index into the
        // sorted order.
        Collections.sort(listUser, User.NAME_COMPARATOR);
        final ContactAdapter adapter = new SelectContactFragment.ContactAdapter(getActivity(), R.layout.cell_guest_list_v2_user, listUser);

        // Set the contacts on the adapter.
        binding.selectContactAugContactsList.setAdapter(adapter);
        // A list tap emits that stored user at once, without the phone validation the picker path
        // uses.
        binding.selectContactAugContactsList.setOnItemClickListener((parent, view, position, id) -> onContactItemClicked(adapter, parent, view, position, id));

        // For each click, the chain logs, gets POSITIVE at once if permission is granted or else
        // the button pressed in the dialog, requests permission only after POSITIVE, and opens the
        // picker only on a TRUE result. Errors are logged, and the subscription ends on destroy.
        Rx.clickRx(binding.selectContactChooseContactButton)
          .doOnNext(SelectContactFragment::logChooseContactClick)
          .flatMapMaybe(this::checkContactsPermission)
          .flatMapMaybe(this::requestContactsPermission)
          .as(Rx.autoDispose(this, Lifecycle.Event.ON_DESTROY))
          .subscribe(this::onPermissionGranted, SelectContactFragment::logContactError);

        binding.selectContactNewContactButton.setOnClickListener(this::onNewContactClicked);

        return binding.getRoot();
    }

    /**
     * hide() lets callers observe but not emit.
     */
    public Flowable<User> selectedContact() {
        return userSelectionProcessor.hide();
    }

    public Observable<Fragment> displayFragmentSignal() {
        return displayFragmentSubject.hide();
    }

    public static void logChooseContactClick(Boolean b) throws Exception {
        GuestListAnalytic.log(new InviteOptionPageEvents.InviteOptionPageClickContact());
    }

    /**
     * Any non-positive button completes empty, so nothing further happens for that click.
     */
    public final MaybeSource<Boolean> requestContactsPermission(DialogAction dialogAction) throws Exception {
        if (dialogAction == DialogAction.POSITIVE) {
            return new RxPermissions(requireContext(), Maybe.just(false), this::showPermissionRationale)
                    .requestPermissions(Manifest.permission.READ_CONTACTS);
        }
        return Maybe.empty();
    }

    /**
     * firstElement takes only the first button press from the dialog and then completes.
     */
    public final MaybeSource<DialogAction> checkContactsPermission(Boolean b) throws Exception {
        if (RxPermissions.isGranted(requireContext(), Manifest.permission.READ_CONTACTS)) {
            return Maybe.just(DialogAction.POSITIVE);
        } else {

            Observable<DialogAction> observable = new RxMaterialDialogBuilder(requireActivity())
                    .title(R.string.permission_title)
                    .content(R.string.permission_v2_need_invite_access_content)
                    .positiveText(R.string.action_set)
                    .negativeText(R.string.dialog_action_cancel)
                    .observeButtonAction()
                    .map(SelectContactFragment::extractDialogAction);

            return observable.firstElement();
        }
    }

    public static DialogAction extractDialogAction(Pair<MaterialDialog, DialogAction> p) throws Exception {
        return p.second;
    }

    /**
     * The new fragment is published before its created-user signal is subscribed; each created
     * user passes through onUserCreated to the selection stream.
     */
    public final void onNewContactClicked(View view) {
        GuestListAnalytic.log(new InviteOptionPageEvents.InviteOptionPageClickMobileNumber());
        CreateNewContactFragment fragment = CreateNewContactFragment.newInstance(houseId);
        publishFragment(fragment);
        fragment.createdUserSignal()
                .as(Rx.autoDispose(this, Lifecycle.Event.ON_DESTROY))
                .subscribe(this::onUserCreated, Throwable::printStackTrace);
    }

    public final void onUserCreated(User u) throws Exception {
        selectedUser = u;
        userSelectionProcessor.onNext(selectedUser);
    }

    private void publishFragment(Fragment fragment) {
        displayFragmentSubject.onNext(fragment);
    }

    /**
     * A null or false result does nothing.
     */
    private void onPermissionGranted(Boolean b) throws Exception {
        if (Boolean.TRUE.equals(b)) {
            launchContactPicker();
        }
    }

    /**
     * The positive button opens this app's page in the system settings, where the user can grant
     * the permission by hand.
     */
    public void showPermissionRationale() {
        new MaterialDialog.Builder(requireContext())
                .title(getString(R.string.dialog_invite_send_v2_error_no_manual_contact_title))
                .content(getString(R.string.dialog_invite_send_v2_error_no_manual_contact_content))
                .positiveText(R.string.dialog_settings_unpair_device_confirm_action)
                .negativeText(R.string.dialog_action_cancel)
                .onPositive(this::openAppSettings)
                .show();
    }

    public final void openAppSettings(MaterialDialog dialog, DialogAction which) {
        startActivity(BrabeFenUtils.getAppAndroidSettingsIntent());
    }


    /**
     * This adapter houses the array items that will populate the list of contacts.
     */
    public class ContactAdapter extends ArrayAdapter<User> {
        public ArrayList<User> contacts;

        public ContactAdapter(final Context context, final int resource, final List<User> contacts) {
            super(context, resource, contacts);
            // The cast needs an ArrayList, and onCreateView passes one.
            this.contacts = (ArrayList<User>) contacts;
        }

        @Override
        public User getItem(final int position) {
            return contacts.get(position);
        }

        @Override
        public int getCount() {
            return contacts.size();
        }

        @NonNull
        @Override
        public View getView(final int position, final View convertView, @NonNull final ViewGroup parent) {
            View cell;
            CellGuestListV2UserBinding binding;

            // Just inflate the layout here.
            if (convertView == null) {
                binding = CellGuestListV2UserBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false);
                cell = binding.getRoot();
                cell.setClickable(false);
                cell.setFocusable(false);
                cell.setFocusableInTouchMode(false);
            } else {
                cell = convertView;
                binding = CellGuestListV2UserBinding.bind(cell);
            }

            // The schedule-info view is made visible here because this list uses it for the phone
            // number.
            KtExtensionsKt.show(binding.userScheduleInfo);

            final User contact = getItem(position);
            // Load in the avatar.
            Glide.with(binding.getRoot().getContext())
                 .load(contact.getThumbnailUrl())
                 .error(R.drawable.ic_avatar_default)
                 .apply(RequestOptions.circleCropTransform())
                 .transition(DrawableTransitionOptions.withCrossFade())
                 .into(binding.userImage);

            String userText = contact.fullName();
            binding.userName.setText(userText);

            PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
            try {
                // Numbers with no country code are read as US and shown in international form,
                // e.g. "4155550100" → "+1 415-555-0100".
                Phonenumber.PhoneNumber rawPhone = phoneUtil.parse(contact.getPhoneNumber(), "US");

                // Show the phone number in international format.
                binding.userScheduleInfo.setText(phoneUtil.format(rawPhone, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL));
            } catch (Exception e) {
                // On a parse failure the raw stored number is shown; the log records only the
                // position.
                getLogger().warn("Failed to parse phone number for a contact at pos={}", position);
                binding.userScheduleInfo.setText(contact.getPhoneNumber());
            }

            return cell;
        }

    }

    public final void onContactItemClicked(ContactAdapter contactAdapter, AdapterView<?> parent, View view, int position, long id) {
        // Emits the user at the tapped position of the sorted list.
        selectedUser = contactAdapter.getItem(position);
        userSelectionProcessor.onNext(selectedUser);
    }

    /**
     * The result comes back to onActivityResult under contactPickRequestCode.
     */
    public void launchContactPicker() {
        // Launcher for picking the contact from a list
        final Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);

        // Get a list of the phone numbers
        intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);

        // Kick off the intent.
        startActivityForResult(intent, contactPickRequestCode);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        // Only handle a successful contact pick.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case contactPickRequestCode: {
                    final Uri contactUri = intent.getData();
                    // Get the phone number
                    final String phoneNumber = getContactPhone(contactUri);
                    // Get the display name.
                    final String displayName = getContactName(contactUri);

                    // Without a display name a snackbar is shown and nothing is emitted.
                    if (displayName == null) {
                        Lunabar.with(coordinatorLayout).message(R.string.error_contact_not_imported_msg).duration(Snackbar.LENGTH_LONG).show();
                        break;
                    }

                    logger.info("User wants to invite name via phone number ");

                    String phoneNumberE164 = "";
                    try {
                        // The use case returns the number in E.164 form. A format error, a number
                        // used by another user (named in the message) or any other failure each
                        // show a snackbar and return without emitting.
                        phoneNumberE164 = inviteePhoneNumberValidationUseCase.invoke(houseId, phoneNumber, null);
                    } catch (InviteePhoneNumberValidationUseCase.Companion.InviteePhoneNumberValidationException.PhoneNumberFormatException e) {
                        Lunabar.with(coordinatorLayout)
                               .message(getString(R.string.error_contact_not_imported_fmt, getString(R.string.sending_phone_error_msg)))
                               .duration(Snackbar.LENGTH_LONG).show();
                        return;
                    } catch (InviteePhoneNumberValidationUseCase.Companion.InviteePhoneNumberValidationException.PhoneNumberUsedByAnotherUserException e) {
                        Lunabar.with(coordinatorLayout)
                               .message(getString(R.string.create_new_user_phone_error, e.getUser().fullName()))
                               .show();
                        return;
                    } catch (Exception e) {
                        logger.debug("Error validating phone number", e);
                        Lunabar.with(coordinatorLayout)
                               .message(R.string.lunabar_invalid_phone_number)
                               .duration(Snackbar.LENGTH_LONG).show();
                        return;
                    }

                    // Parse the display name for their names
                    final int spaceIndex = displayName.indexOf(" ");
                    if (spaceIndex == -1) {
                        selectedUser = new User(displayName, "");
                    } else {
                        String firstName = displayName.substring(0, spaceIndex);
                        String lastName = displayName.substring(spaceIndex + 1);
                        selectedUser = new User(firstName, lastName);
                    }

                    // Stores the validated E.164 number, not the raw number from the contact.
                    selectedUser.setPhoneNumber(phoneNumberE164);
                    userSelectionProcessor.onNext(selectedUser);

                    break;
                }
                default:
            }
        }

    }

    /**
     * Get the contact's phone number.
     *
     * @param contactUri The {@link Uri} of the contact.
     *
     * @return The {@link String} containing the contact's phone number.
     */
    public final String getContactPhone(Uri contactUri) {
        logger.trace("Got a contact result: ");

        // Get the ID
        String id = contactUri.getLastPathSegment();

        // Search the mobile phone numbers only.
        String filter = ContactsContract.CommonDataKinds.Phone._ID + " = ? and " + ContactsContract.CommonDataKinds.Phone.TYPE + " = ?";
        String[] args = {String.valueOf(id), String.valueOf(ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)};

        // Get all phone numbers.
        Cursor cursor = getActivity().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, filter, args, null);

        final String dataString = ContactsContract.CommonDataKinds.Phone.NUMBER;
        String phoneNumber = "";

        final int phoneNumberIdx = cursor.getColumnIndex(dataString);

        if (cursor.moveToFirst()) {
            // Get the one number returned.
            phoneNumber = cursor.getString(phoneNumberIdx);
            logger.debug("Got phone: ");
        } else {
            logger.warn("No results");
        }

        // The cursor is closed before the empty check and the return.
        cursor.close();

        // An empty number shows a snackbar only when the coordinator layout was found.
        if (phoneNumber.isEmpty()) {
            if (coordinatorLayout != null) {
                Lunabar.with(coordinatorLayout).message(R.string.error_contact_no_mobile_number_msg).duration(Snackbar.LENGTH_LONG).show();
            }
        }

        return phoneNumber;
    }

    /**
     * Get the display name for the contact.
     *
     * @param contactUri The {@link Uri} of the contact.
     *
     * @return The {@link String} containing the contact's display name.
     */
    public final String getContactName(Uri contactUri) {
        Cursor cur = getActivity().getContentResolver().query(contactUri, null, null, null, null);
        String contactName = null;

        if (cur.moveToFirst()) {
            int columnIndex = cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
            if (columnIndex < 0) {
                columnIndex = 0;
            }
            contactName = cur.getString(columnIndex);
        }

        cur.close();
        logger.debug("Contact Name: ");
        return contactName;
    }

    /**
     * Error sink for the choose-contact click chain.
     */
    public static void logContactError(Throwable e) throws Exception {
        logger.error("Error: ", e);
    }
}
