/*
 * Runs two steps in one layout. `phoneNumber` is null while the number field shows. It is set once
 * the validation use case accepts a number, which makes `showPage()` switch to the name fields.
 * The next button routes by that same state. On a valid name, a `User` carrying the stored number
 * is emitted on `createdUser`. Nothing here completes the processor, so every further valid press
 * emits another user.
 */
package com.brabefen.luna.ui.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.brabefen.luna.R
import com.brabefen.luna.analytics.guestList.GuestListAnalytic
import com.brabefen.luna.analytics.guestList.model.FulfillNamePageEvents
import com.brabefen.luna.analytics.guestList.model.InviteViaMobilePageEvents
import com.brabefen.luna.databinding.FragmentCreateNewContactBinding
import com.brabefen.luna.model.User
import com.brabefen.luna.ui.BaseFragment
import com.brabefen.luna.ui.settings.usecase.InviteePhoneNumberValidationUseCase
import com.brabefen.luna.ui.settings.usecase.InviteePhoneNumberValidationUseCase.Companion.InviteePhoneNumberValidationException
import com.brabefen.luna.utils.BrabeFenUtils
import com.brabefen.luna.utils.libextensions.Lunabar
import dagger.hilt.android.AndroidEntryPoint
import io.reactivex.Flowable
import io.reactivex.processors.PublishProcessor
import javax.inject.Inject

/**
 * Invites a person by mobile number: the number first (checked by [InviteePhoneNumberValidationUseCase]), then the
 * person's name; the person made goes out on [createdUserSignal].
 */
@AndroidEntryPoint
class CreateNewContactFragment : BaseFragment() {

    /**
     * Injected by Hilt when the fragment attaches, before `onCreateView` can use it.
     */
    @Inject
    lateinit var inviteePhoneNumberValidationUseCase: InviteePhoneNumberValidationUseCase

    /**
     * A `PublishProcessor`, so only subscribers present at the moment of emission receive the
     * user.
     */
    private val createdUser = PublishProcessor.create<User>()
    private lateinit var binding: FragmentCreateNewContactBinding
    /**
     * Doubles as the page-state switch. It lives on the fragment, not the view, so a rebuilt view
     * returns to whichever step was last shown.
     */
    private var phoneNumber: String? = null

    /** Whether the page asks for the person's name (the number is taken). */
    val isShowingFulfillNameUI: Boolean get() = phoneNumber != null

    fun createdUserSignal(): Flowable<User> = createdUser.hide()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentCreateNewContactBinding.inflate(inflater, container, false)
        showPage()
        // One button serves both steps, so the click reads the state at press time.
        binding.createNewContactNextButton.setOnClickListener { if (isShowingFulfillNameUI) onNameDone() else onNumberDone() }
        return binding.root
    }

    private fun showPage() {
        binding.createNewContactPhoneField.visibility = if (isShowingFulfillNameUI) View.GONE else View.VISIBLE
        binding.createNewContactNameContainer.root.visibility = if (isShowingFulfillNameUI) View.VISIBLE else View.GONE
    }

    private fun onNumberDone() {
        GuestListAnalytic.log(InviteViaMobilePageEvents.InviteViaMobileNumberPageClickNext())
        val houseId = requireArguments().getString(HOUSE_ID)
        // The stored value is whatever the use case returns, not the raw field text. On either
        // caught error, `return` leaves before the assignment, so `phoneNumber` stays null and the
        // number step remains. The specific subclass must be caught first or the generic branch
        // would take it; other exception types propagate.
        phoneNumber = try {
            inviteePhoneNumberValidationUseCase(houseId, binding.createNewContactPhoneField.text.toString(), null)
        } catch (e: InviteePhoneNumberValidationException.PhoneNumberUsedByAnotherUserException) {
            return message(getString(R.string.error_phone_number_already_in_use, e.user.fullName()))
        } catch (e: InviteePhoneNumberValidationException) {
            return message(getString(R.string.error_invalid_phone_number))
        }
        GuestListAnalytic.log(FulfillNamePageEvents.FulfillGuestNamePage)
        showPage()
    }

    private fun onNameDone() {
        val names = binding.createNewContactNameContainer
        // `sanitizeName` gives two resolvable texts, and both are turned into strings with the
        // fragment's resources.
        val (first, last) = BrabeFenUtils.sanitizeName(names.userNameFirstNameField.text, names.userNameLastNameField.text)
            .let { it.first.resolve(resources) to it.second.resolve(resources) }
        // If either part is empty after sanitizing, the page shows a message and stops, with no
        // analytics event and no user.
        if (first.isEmpty() || last.isEmpty()) return message(getString(R.string.lunabar_invalid_name))
        GuestListAnalytic.log(FulfillNamePageEvents.FulfillGuestNamePageClickNext())
        // `this@CreateNewContactFragment` is needed because inside `apply`, a bare `phoneNumber`
        // would be the new `User`'s own property.
        createdUser.onNext(User(first, last).apply { this.phoneNumber = this@CreateNewContactFragment.phoneNumber })
    }

    private fun message(text: String) {
        Lunabar.with(binding.root).message(text).show()
    }

    companion object {
        /**
         * The house id may be null; it is passed through to the use case unchanged.
         */
        private const val HOUSE_ID = "com.brabefen.house_extras_key"

        @JvmStatic
        fun newInstance(houseId: String?) = CreateNewContactFragment().apply {
            arguments = Bundle().apply { putString(HOUSE_ID, houseId) }
        }
    }
}
