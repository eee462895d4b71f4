/*
 * Collects a new account's first and last name, email, phone number, region and password, checks
 * them on the device, then creates the account over the network and moves on to the photo step.
 * onCreateView seeds the country from the device locale, wires every listener, and subscribes to
 * autofill hints that can prefill the names, email, phone and region. The fields countryCode and
 * country are shared by the phone formatter, the country picker callbacks and validate, so the
 * chosen country changes how typed digits are formatted and parsed. The isSubmitting flag blocks
 * repeated submissions while a check or request is in progress.
 */
package com.brabefen.luna.ui.firstRun.signUpFlow;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.text.HtmlCompat;
import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ViewModelProviders;
import androidx.navigation.Navigation;

import com.brabefen.luna.R;
import com.brabefen.luna.analytics.LunaEvent;
import com.brabefen.luna.constants.Urls;
import com.brabefen.luna.databinding.FragmentSignupUserinfoBinding;
import com.brabefen.luna.model.User;
import com.brabefen.luna.model.User.UserInfo;
import com.brabefen.luna.network.http.BrabeFenAPIClient;
import com.brabefen.luna.network.http.BrandedUrlCreator;
import com.brabefen.luna.system.LunaConfig;
import com.brabefen.luna.ui.firstRun.RetainedAutoFillFragment;
import com.brabefen.luna.utils.BrabeFenUtils;
import com.brabefen.luna.utils.BrabeFenUtilsKt;
import com.brabefen.luna.utils.password.PasswordUtils;
import com.brabefen.luna.utils.phone.Country;
import com.brabefen.luna.utils.phone.CountryPicker;
import com.brabefen.luna.utils.rx.Rx;
import com.brabefen.luna.viewmodel.UserSignupViewModel;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.auth.api.identity.SignInCredential;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import dagger.hilt.android.AndroidEntryPoint;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.List;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The injected field is assigned directly by the members injector when Hilt attaches the fragment,
 * so it is already set by the time onCreateView builds the terms text.
 */
@AndroidEntryPoint
public class SignupUserInfoFragment extends Fragment {
    private static final Logger logger = LoggerFactory.getLogger(SignupUserInfoFragment.class);

    /**
     * Scoped to the activity rather than the fragment, so the same instance is shared with other
     * fragments of that activity and receives the created user in onUserCreated.
     */
    private UserSignupViewModel userSignupViewModel;
    private FragmentSignupUserinfoBinding viewBinding;
    /**
     * Kept so onCountryPicked can dismiss the dialog that showCountryPicker opened; it is replaced
     * each time the picker is opened.
     */
    private CountryPicker countryPicker;

    @Inject
    BrandedUrlCreator brandedUrlCreator;

    /**
     * Set at the start of validate; every early return, onSignupError and the end of onUserCreated
     * clear it again.
     */
    private boolean isSubmitting;
    /**
     * countryCode is the region code used for phone parsing and shown as the phone prefix, while
     * country supplies the region sent on submit; the phone-prefix picker updates both, but the
     * region row updates only country.
     */
    private String countryCode;
    private Country country;
    
    /**
     * Resource ids, turned into colors on each call of updatePasswordStrength.
     */
    private int weakPasswordColor = R.color.passwordStrengthBar_WeakPassword;
    private int strongPasswordColor = R.color.passwordStrengthBar_StrongPassword;
    private int mediumPasswordColor = R.color.passwordStrengthBar_MediumPassword;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        userSignupViewModel = ViewModelProviders.of(requireActivity()).get(UserSignupViewModel.class);
    }

    @SuppressLint("CheckResult")
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        viewBinding = FragmentSignupUserinfoBinding.inflate(inflater, container, false);

        // Only filled when still unset, so a country chosen earlier survives the view being
        // rebuilt while the fragment instance lives on.
        if (TextUtils.isEmpty(countryCode)) {
            countryCode = BrabeFenUtils.getLocaleDefaultCountry(requireContext());
        }

        if (country == null) {
            country = BrabeFenUtils.getCountryByCode(requireContext(), countryCode);
        }
        viewBinding.chooseRegion.setText(country.getName());

        viewBinding.signupUserinfoPhoneContainerCountryCodeText.setText(countryCode);
        // The hint shows an example number for the current region.
        viewBinding.signupUserinfoPhoneContainerPhoneEntry.setHint(BrabeFenUtils.getFormattedExampleFromCountryCode(countryCode));

        // The underline focus tint is applied only when this flavor check passes.
        if (BrabeFenUtils.isYaleHomeFlavor()) {
            viewBinding.signupUserinfoPhoneContainerPhoneEntry.setOnFocusChangeListener((view, hasFocus) -> {
               onPhoneFocusChanged(view, hasFocus);
            });
        }

        //Html Formatting
        viewBinding.signupUserinfoEula.setText(
                HtmlCompat.fromHtml(
                        getString(R.string.terms_service_agreement,
                                brandedUrlCreator.getBrandedUri(Urls.PRIVACY_POLICY),
                                brandedUrlCreator.getBrandedUri(Urls.PRIVACY_POLICY)),
                        0
                ));
        // LinkMovementMethod is what lets the anchors produced by HtmlCompat respond to taps.
        viewBinding.signupUserinfoEula.setClickable(true);
        viewBinding.signupUserinfoEula.setMovementMethod(LinkMovementMethod.getInstance());

        // Pre-fill the form from the autofill hint if we're able
        RetainedAutoFillFragment.create(this.getChildFragmentManager())
                .observeOn(AndroidSchedulers.mainThread())
                .as(Rx.autoDispose(this))
                .subscribe(this::onHintData, SignupUserInfoFragment::onAutofillError);

        // Recolors the strength bar after every edit, so the bar reflects the same score that
        // validate later enforces.
        viewBinding.signupUserinfoPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updatePasswordStrength(s);
            }
        });

        // Both editor listeners end in handleEditorAction, so Next, Done or Enter on either field
        // submits the form.
        viewBinding.signupUserinfoPhoneContainerPhoneEntry.setOnEditorActionListener(this::onPhoneEditorAction);
        viewBinding.signupUserinfoPassword.setOnEditorActionListener(this::onPasswordEditorAction);
        viewBinding.signupUserinfoPhoneContainerCountryCodeContainer.setOnClickListener(this::onCountryCodeClick);
        viewBinding.chooseRegion.setOnClickListener(this::onRegionClick);

        // formatPhoneInput rewrites this same text, which fires afterTextChanged again; the
        // equality check there ends the second pass.
        viewBinding.signupUserinfoPhoneContainerPhoneEntry.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                formatPhoneInput(s);
            }
        });

        // The tapped button becomes the view validate later uses to find the navigation
        // controller.
        viewBinding.signupUserinfoNext.setOnClickListener(this::validate);
        return viewBinding.getRoot();

    }

    /**
     * An autofill failure is only logged; the form stays empty and editable.
     */
    private static void onAutofillError(Throwable throwable) throws Exception {
        logger.error("Error with autofill", throwable);
    }

    /**
     * Checks run in a fixed order (names, email, phone, password, region) and stop at the first
     * failing group; only the name group can flag two fields at once. Old errors on the name,
     * password container and email views are cleared first so a fixed field stops showing a stale
     * error.
     */
    @SuppressLint("CheckResult")
    public void validate(View v) {
        if (isSubmitting) return;
        isSubmitting = true;

        viewBinding.signupUserinfoFirstname.setError(null);
        viewBinding.signupUserinfoLastname.setError(null);
        viewBinding.signupUserinfoPasswordContainer.setError(null);
        viewBinding.signupUserinfoEmail.setError(null);

        String firstName = viewBinding.signupUserinfoFirstnameInner.getText().toString();
        String lastName = viewBinding.signupUserinfoLastnameInner.getText().toString();
        String phone = viewBinding.signupUserinfoPhoneContainerPhoneEntry.getText().toString();
        String password = viewBinding.signupUserinfoPassword.getText().toString();
        String email = viewBinding.signupUserinfoEmailInner.getText().toString();

        if (TextUtils.isEmpty(firstName) || TextUtils.isEmpty(lastName)) {
            if (TextUtils.isEmpty(firstName)) {
                viewBinding.signupUserinfoFirstname.setError(getString(R.string.error_empty_first_name));
            }

            if (TextUtils.isEmpty(lastName)) {
                viewBinding.signupUserinfoLastname.setError(getString(R.string.error_empty_last_name));
            }
            isSubmitting = false;
            return;
        }

        if (!BrabeFenUtils.isValidEmail(email)) {
            viewBinding.signupUserinfoEmail.setError(getString(R.string.error_invalid_email));
            isSubmitting = false;
            return;
        }

        // Uses the current countryCode as the default region, so "020 7946 0000" typed with "GB"
        // normalizes while the same digits under another region may not; a null or empty result
        // means the number is rejected.
        String formattedPhoneNo = toE164PhoneNumber(phone, countryCode);
        if (TextUtils.isEmpty(formattedPhoneNo)) {
            viewBinding.signupUserinfoPhoneContainerPhoneEntry.setError(getString(R.string.error_invalid_phone_number));
            isSubmitting = false;
            return;
        }

        // Only a score of 4 passes; a password scored 3 shows the medium bar in
        // updatePasswordStrength but is still rejected here.
        int passwordStrength = PasswordUtils.Companion.passwordStrength(password);

        if (passwordStrength < 4) {
            viewBinding.signupUserinfoPassword.setError(getString(R.string.new_login_password_weak));
            isSubmitting = false;
            return;
        }

        UserInfo userInfo = new UserInfo();
        userInfo.FirstName = firstName;
        userInfo.LastName = lastName;
        userInfo.password = password;
        userInfo.Email = email;
        userInfo.PhoneNo = formattedPhoneNo;
        // The picked country wins; the typed code text is used only when no country is set, and an
        // empty code text stops submission.
        if (country != null) {
            userInfo.region = country.getCode();
        } else {
            if (!Boolean.valueOf(viewBinding.signupUserinfoPhoneContainerCountryCodeText.getText().length() > 0)) {
                viewBinding.signupUserinfoPhoneContainerCountryCodeText.setError("");
                isSubmitting = false;
                return;
            }
            userInfo.region = viewBinding.signupUserinfoPhoneContainerCountryCodeText.getText().toString();
        }

        // The indeterminate dialog stays up until doFinally dismisses it on success or on error.
        MaterialDialog progressDialog = new MaterialDialog.Builder(requireActivity())
                .title(getString(R.string.signup_creating_account))
                .progress(true, 0)
                .progressIndeterminateStyle(true)
                .show();

        // toUser runs before observeOn, so it runs on whichever thread the request emits on; the
        // subscription lasts until ON_DESTROY, so a result that arrives while the fragment is
        // stopped is still handled.
        BrabeFenAPIClient.createUser(userInfo.FirstName, userInfo.LastName, userInfo.password, userInfo.Email, userInfo.PhoneNo, userInfo.region)
                .map(artifact -> toUser(userInfo, artifact))
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(progressDialog::dismiss)
                .as(Rx.autoDispose(this, Lifecycle.Event.ON_DESTROY))
                .subscribe(
                        user -> onUserCreated(v, user),
                        throwable -> onSignupError(throwable)
                );
    }

    /**
     * Builds the local user from the form data plus the server's id, and stores the returned
     * access token in the global config as a side effect.
     */
    private static User toUser(UserInfo userInfo, BrabeFenAPIClient.CreateUserResponse artifact) throws Exception {
        User user = new User(userInfo);
        user.setUserID(artifact.id);
        LunaConfig.getConfig().setAccessToken(artifact.accessToken);
        return user;
    }

    /**
     * Returns "+" plus calling code plus national number, or null when parsing throws or the
     * number fails the likelihood check. Example: "020 7946 0000" with "GB" parses to calling code
     * 44 and national number 2079460000, giving "+442079460000".
     */
    private static String toE164PhoneNumber(String phoneNumber, String countryCode) {
        try {
            //Check if Phone Number is valid to format or not
            Phonenumber.PhoneNumber formatPhoneNo = PhoneNumberUtil.getInstance().parse(phoneNumber, countryCode);

            if(!BrabeFenUtils.isLikelyValidPhoneNumber(formatPhoneNo)) {
                return null;
            } else {
                //Returns E164PhoneNumber after checking if Phone number is valid to format or not
                return "+"+ formatPhoneNo.getCountryCode() + "" +  formatPhoneNo.getNationalNumber();
            }
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Setting the phone text triggers the formatter, so callers must update countryCode first, as
     * applyHintData does.
     */
    private void fillPhoneAndCountry(Country country, String phoneNumber) {
        viewBinding.signupUserinfoPhoneContainerPhoneEntry.setText(phoneNumber);
        viewBinding.signupUserinfoPhoneContainerCountryCodeText.setText(country.getCode());
        viewBinding.chooseRegion.setText(country.getName());
    }

    /**
     * The credential id is treated as an email when it contains "@" and as a phone number
     * otherwise; the second pair value is used as the phone only when the id did not supply one.
     */
    private void applyHintData(Pair<AbstractSafeParcelable, String> hintData) {
        SignInCredential credential = (SignInCredential) hintData.first;

        viewBinding.signupUserinfoFirstnameInner.setText(credential.getGivenName());
        viewBinding.signupUserinfoLastnameInner.setText(credential.getFamilyName());

        // Fill either the email or phone number into the edit boxes based on what the user selected
        String id = credential.getId();
        String phoneNumberFromUser = null;
        if (id.contains("@")) {
            viewBinding.signupUserinfoEmailInner.setText(id);
        } else {
            phoneNumberFromUser = id;
        }

        // If the credential didn't carry a phone number, fall back to the one supplied with the hint
        String phoneNumber;
        if (TextUtils.isEmpty(phoneNumberFromUser) && !TextUtils.isEmpty(hintData.second)) {
            phoneNumber = hintData.second;
        } else {
            phoneNumber = phoneNumberFromUser;
        }

        // Process phone number if we have one
        if (!TextUtils.isEmpty(phoneNumber)) {
            // The region comes only from the number's international prefix. Example:
            // "+447700900123" yields calling code 44, region "GB", which is then matched
            // case-insensitively against the country list.
            String regionCode = getRegionCodeFromPhone(phoneNumber);
            if (!TextUtils.isEmpty(regionCode)) {
                // If no listed country matches, nothing is filled and focus is left where it was.
                List<Country> selectCountry = CountryPicker.getAllCountries(requireContext(), true);
                for (Country country: selectCountry) {
                    if (regionCode.equalsIgnoreCase(country.getCode())) {
                        this.country = country;
                        this.countryCode = country.getCode();
                        viewBinding.signupUserinfoPhoneContainerPhoneEntry.setHint(country.getFormattedExample());
                        fillPhoneAndCountry(this.country, phoneNumber);
                        // Have the keyboard up and showing the password
                        viewBinding.signupUserinfoPassword.requestFocus();
                        break;
                    }
                }
            } else {
                // The region couldn't be determined from the phone number
                logger.error("Error when get the country code from Phone Number: " + phoneNumber);
                viewBinding.signupUserinfoPhoneContainerPhoneEntry.requestFocus();
            }
        } else {
            // Have the keyboard up and showing
            viewBinding.signupUserinfoPhoneContainerPhoneEntry.requestFocus();
        }
    }

    /**
     * Primary color while the phone field is focused, divider color otherwise.
     */
    private void onPhoneFocusChanged(View view, boolean hasFocus) {
        viewBinding.phoneBottomLine.setBackgroundColor(hasFocus ? getResources().getColor(R.color.colorPrimary, null) :
                getResources().getColor(R.color.colorMediumContrastDivider, null));
    }

    /**
     * A null hint leaves the form untouched.
     */
    private void onHintData(Pair<AbstractSafeParcelable, String> hintData) throws Exception {
        if (hintData == null) {
            logger.debug("HintData is null, stop processing");
            return;
        }

        applyHintData(hintData);
    }

    private String getRegionCodeFromPhone(String phoneNumber) {
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

        try {
            // With an empty default region, only numbers written in "+" form parse; anything else
            // throws and the method returns null. For a shared calling code the library returns
            // its main region, so "+1..." gives "US".
            Phonenumber.PhoneNumber number = phoneUtil.parse(phoneNumber, "");
            return phoneUtil.getRegionCodeForCountryCode(number.getCountryCode());

        } catch (NumberParseException exception) {
            logger.error("NumberParseException was thrown", exception);
        }
        return null;
    }


    private boolean onPhoneEditorAction(TextView v, int actionId, KeyEvent event) {
        // A hardware Enter press is turned into KEYCODE_ENTER, otherwise the IME action id is
        // passed on; the two share one switch because KEYCODE_ENTER (66) lies outside the IME
        // action range 0 to 7.
        return handleEditorAction(event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER ? KeyEvent.KEYCODE_ENTER : actionId);
    }

    private boolean onPasswordEditorAction(TextView v, int actionId, KeyEvent event) {
        return handleEditorAction(event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER ? KeyEvent.KEYCODE_ENTER : actionId);
    }

    /**
     * Returns true only for the actions it consumes, so other keys keep their default handling;
     * the view passed to validate is used only to find the navigation controller.
     */
    public boolean handleEditorAction(int actionId) {
        switch (actionId) {
            case EditorInfo.IME_ACTION_NEXT:
            case EditorInfo.IME_ACTION_DONE:
            case KeyEvent.KEYCODE_ENTER:
                validate(viewBinding.signupUserinfoEula);
                return true;
        }

        return false;
    }

    private void onCountryCodeClick(View view) {
        showCountryPicker(view.getId());
    }

    private void onRegionClick(View view) {
        showCountryPicker(view.getId());
    }

    /**
     * The id of the tapped view picks the mode: the region row hides calling codes and preselects
     * country, while the code row preselects countryCode and shows codes. The same id is captured
     * in the listener so onCountryPicked knows which row to update.
     */
    private void showCountryPicker(int viewId) {
        countryPicker = CountryPicker.newInstance(getString(R.string.signup_findyourcountry), true);
        countryPicker.setListener(country -> onCountryPicked(viewId, country));
        countryPicker.show(getChildFragmentManager(), "COUNTRY_PICKER");
        switch (viewId) {
            case R.id.choose_region:
                countryPicker.setShowCountryCode(false);
                if(country != null) {
                    countryPicker.setSelectedCountry(country.getCode());
                }
                break;
            case R.id.signup_userinfo_phone_container_country_code_container:
                countryPicker.setSelectedCountry(countryCode);
                countryPicker.setShowCountryCode(true);
                break;
        }
    }

    /**
     * The region row changes only country, so the region sent on submit changes while phone
     * parsing stays on countryCode; the code row changes both, and the view update is posted to
     * the UI thread before the picker is dismissed.
     */
    private void onCountryPicked(int viewId, Country country) {
        switch (viewId) {
            case R.id.choose_region:
                this.country = country;
                BrabeFenUtils.runOnUiThread(getActivity(),  () -> { refreshRegionName(); });
                countryPicker.dismiss();
                break;
            case R.id.signup_userinfo_phone_container_country_code_container:
                this.country = country;
                this.countryCode = country.getCode();
                BrabeFenUtils.runOnUiThread(getActivity(),  () -> { applyCountrySelection(country); });
                countryPicker.dismiss();
                break;
        }
    }

    private void applyCountrySelection(Country country) {
        viewBinding.signupUserinfoPhoneContainerCountryCodeText.setText(this.countryCode);
        viewBinding.signupUserinfoPhoneContainerPhoneEntry.setHint(country.getFormattedExample());
        // Clearing the digits drops text formatted for the previous region; an empty string is
        // below the formatter's length threshold, so no reformatting happens.
        viewBinding.signupUserinfoPhoneContainerPhoneEntry.setText("");
        viewBinding.chooseRegion.setText(this.country.getName());
    }

    private void refreshRegionName() {
        viewBinding.chooseRegion.setText(country.getName());
    }

    /**
     * Navigates only if the current destination is still this screen; otherwise navigate would
     * throw because the action does not start from the current destination. The user's picture URL
     * goes to the photo step as profileUri.
     */
    private void onUserCreated(View v, User user) throws Exception {
        userSignupViewModel.updateUser(user);
        if (Navigation
                .findNavController(requireActivity(), R.id.firstrun_navhost)
                .getCurrentDestination().getId() != R.id.signUpUserInfoFragment) {
            logger.warn("Unable to navigate to SignUp Collect Photo Step");
        } else {
            Navigation
                    .findNavController(v)
                    .navigate(SignupUserInfoFragmentDirections
                            .actionUserinfoToPhoto(user.getPictureUrl()));
        }

        isSubmitting = false;
    }


    /**
     * Runs from the OK button of the conflict dialog. It clears all five text fields, returns
     * countryCode and the phone hint to the locale default and removes focus; country and the
     * region label keep their values.
     */
    private void resetForm(MaterialDialog dialog, DialogAction action) {
        viewBinding.signupUserinfoFirstnameInner.getText().clear();
        viewBinding.signupUserinfoLastnameInner.getText().clear();
        viewBinding.signupUserinfoPhoneContainerPhoneEntry.getText().clear();
        viewBinding.signupUserinfoPassword.getText().clear();
        viewBinding.signupUserinfoEmailInner.getText().clear();

        countryCode = BrabeFenUtils.getLocaleDefaultCountry(requireContext());
        viewBinding.signupUserinfoPhoneContainerCountryCodeText.setText(countryCode);
        viewBinding.signupUserinfoPhoneContainerPhoneEntry.setHint(BrabeFenUtils.getFormattedExampleFromCountryCode(countryCode));

        viewBinding.signupUserinfoFirstnameInner.clearFocus();
        viewBinding.signupUserinfoLastnameInner.clearFocus();
        viewBinding.signupUserinfoPhoneContainerPhoneEntry.clearFocus();
        viewBinding.signupUserinfoPassword.clearFocus();
        viewBinding.signupUserinfoEmailInner.clearFocus();
        viewBinding.signupUserinfoPhoneContainerCountryCodeText.clearFocus();
    }

    /**
     * Clears isSubmitting first so the form can be sent again. A SignupException gets a
     * non-cancelable dialog with the server's message, and any other error gets a snackbar plus a
     * failed sign-up analytics event.
     */
    private void onSignupError(Throwable throwable) throws Exception {
        isSubmitting = false;

        if (throwable instanceof SignupException) {
            logger.error("Create user failed because of conflict identifier");

            // requireActivity throws once the fragment is detached; the catch logs that failure
            // instead of letting it reach the error handler.
            try {
                new MaterialDialog.Builder(requireActivity())
                        .title(R.string.dialog_title_signup_failed)
                        .content(((SignupException)throwable).getErrorMessage())
                        .positiveText(R.string.dialog_create_action_ok)
                        .cancelable(false)
                        .onPositive((dialog, action) -> resetForm(dialog, action))
                        .show();
            }
            catch (Exception e) {
                logger.error("error during create dialog"+e.getMessage());
            }
        }
        else {
            logger.error("Create user failed, the other error message is ", throwable);
            Snackbar.make(viewBinding.constraintRoot, R.string.err_serverError, BaseTransientBottomBar.LENGTH_LONG).show();

            new LunaEvent("signUp").putMethod("SignupUserInfoFragment")
                    .putSuccess(false)
                    .putCustomAttribute("Error", throwable.getLocalizedMessage())
                    .logThis();
        }
    }

    /**
     * An empty password hides the bar with INVISIBLE, which keeps its layout space. Scores 0 to 2
     * paint it weak, 3 medium and 4 strong; any other score leaves the previous color.
     */
    public void updatePasswordStrength(CharSequence password) {
        String enteredPassword = password.toString();

        if (!enteredPassword.isEmpty()) {
            viewBinding.signupUserinfoPasswordStrengthContainer.setVisibility(View.VISIBLE);
        } else {
            viewBinding.signupUserinfoPasswordStrengthContainer.setVisibility(View.INVISIBLE);
        }

        int passwordStrength = PasswordUtils.Companion.passwordStrength(enteredPassword);

        switch(passwordStrength) {
            case 1:
            case 0:
            case 2:
                viewBinding.signupUserinfoPasswordStrengthColor.setBackgroundColor(requireContext().getColor(weakPasswordColor));
                break;
            case 3:
                viewBinding.signupUserinfoPasswordStrengthColor.setBackgroundColor(requireContext().getColor(mediumPasswordColor));
                break;
            case 4:
                viewBinding.signupUserinfoPasswordStrengthColor.setBackgroundColor(requireContext().getColor(strongPasswordColor));
                break;
        }
    }

    /**
     * Input of one character is left alone. Longer input is reformatted for countryCode and the
     * cursor is moved to the end, even when the edit was made mid-string. A NumberParseException
     * is common with partial input, so it is logged only as a warning.
     */
    public void formatPhoneInput(Editable s) {
        if (s.length() > 1) {
            try {
                String formatedPhoneInput = (String) BrabeFenUtilsKt.parseAndFormatInputPhoneNumber(s.toString(), countryCode).getSecond();

                if (!viewBinding.signupUserinfoPhoneContainerPhoneEntry.getText().toString().equals(formatedPhoneInput)) {
                    viewBinding.signupUserinfoPhoneContainerPhoneEntry.setText(formatedPhoneInput);
                    viewBinding.signupUserinfoPhoneContainerPhoneEntry.setSelection(formatedPhoneInput.length());
                } else {
                    // Text is already formatted; keep the cursor at the end
                    viewBinding.signupUserinfoPhoneContainerPhoneEntry.setSelection(viewBinding.signupUserinfoPhoneContainerPhoneEntry.getText().length());
                }
            } catch (Exception exception) {
                if (!(exception instanceof NumberParseException)) {
                    logger.error("error setting formatted number!", exception);
                } else {
                    logger.warn("NumberParseException was thrown: ", exception);
                }
            }
        }
    }
}
