/*
 * Maps a credential type to the string and picture resources of each registration page and of the
 * error page. Every page getter goes through resData, so title and picture depend only on the
 * type, and the getters differ just in the pair of content strings they pass. FACE gets the face
 * resources and every other type gets the palm ones. On the error page, only the general message
 * depends on the type.
 */
package com.brabefen.luna.ui.settings.accessManagement.interactiveCredential.model

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.brabefen.luna.R
import com.brabefen.luna.model.credential.CredentialType

/** A registration page's title, picture and text for one credential type. */
data class BaseResData(
    @StringRes val titleMsg: Int,
    @DrawableRes val image: Int,
    @StringRes val contentMsg: Int,
)

/** The error page's messages for one credential type. */
data class ErrorPageResData(
    @StringRes val bluetoothDisabledErrorMsg: Int,
    @StringRes val networkErrorMsg: Int,
    @StringRes val generalErrorMsg: Int,
)

/**
 * The check is only against FACE, so PALM or any other type takes the palm title, picture and
 * `palm` argument. For example, getGuideResData(FACE).contentMsg is
 * interactive_credential_guide_face, and getGuideResData(PALM).image is pt_icon_palm.
 */
private fun resData(type: CredentialType, @StringRes palm: Int, @StringRes face: Int) = BaseResData(
    titleMsg = if (type == CredentialType.FACE) R.string.label_enroll_face else R.string.label_enroll_palm,
    image = if (type == CredentialType.FACE) R.drawable.ic_interactive_face else R.drawable.pt_icon_palm,
    contentMsg = if (type == CredentialType.FACE) face else palm,
)

fun getPrepareResData(type: CredentialType) =
    resData(type, R.string.interactive_credential_prepare_palm, R.string.interactive_credential_prepare_face)

fun getGuideResData(type: CredentialType) =
    resData(type, R.string.interactive_credential_guide_palm, R.string.interactive_credential_guide_face)

fun getRegisteringResData(type: CredentialType) =
    resData(type, R.string.interactive_credential_registering_palm, R.string.interactive_credential_registering_face)

fun getCompleteResData(type: CredentialType) =
    resData(type, R.string.interactive_credential_complete_palm, R.string.interactive_credential_complete_face)

/**
 * The Bluetooth and network messages are the same for both types; only the general message is
 * chosen by type.
 */
fun getErrorPageResData(type: CredentialType) = ErrorPageResData(
    bluetoothDisabledErrorMsg = R.string.interactive_credential_error_bluetooth,
    networkErrorMsg = R.string.interactive_credential_error_network,
    generalErrorMsg = if (type == CredentialType.FACE) R.string.interactive_credential_error_face else R.string.interactive_credential_error_palm,
)
