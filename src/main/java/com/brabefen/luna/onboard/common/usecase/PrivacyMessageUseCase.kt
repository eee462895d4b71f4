/*
 * Turns a string resource marked up with annotation spans into a Compose AnnotatedString whose
 * annotated ranges are styled, clickable links. invoke picks the resource from a
 * PrivacyPolicyAnnotatedType, and buildMessage copies the resource text and walks its Annotation
 * spans. getUrlForAnnotation maps each span's value to a branded URL or to null. createUrlLink
 * turns a URL into a bold, underlined link that reports clicks through the caller's onClickUrl.
 */
package com.brabefen.luna.onboard.common.usecase

import android.app.Application
import android.text.Annotation
import android.text.SpannedString

import androidx.annotation.StringRes
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration

import com.brabefen.luna.R
import com.brabefen.luna.constants.Urls
import com.brabefen.luna.network.http.BrandedUrlCreator

import javax.inject.Inject

class PrivacyMessageUseCase @Inject constructor(
    application: Application,
    private val brandedUrlCreator: BrandedUrlCreator
) {
    private val context = application.applicationContext

    /**
     * Building message with annotation, Map the result
     * of Annotation to a branded Url
     */
    private fun buildMessage(
        @StringRes messageResId: Int,
        onClickUrl: (String) -> Unit
    ): AnnotatedString {
        val spannedString = context.getText(messageResId)
        // Annotation spans exist only when getText returns a SpannedString; otherwise textSpans is
        // null and no links are added.
        val textSpans: Array<Annotation>? = (spannedString as? SpannedString)?.getSpans(
            0, spannedString.length, Annotation::class.java
        )
        return buildAnnotatedString {
            (spannedString as? SpannedString)?.let { append(it) }
            textSpans?.forEach {
                // Annotations with an unrecognised value are skipped, and their text stays plain.
                val urlStringId = getUrlForAnnotation(it) ?: return@forEach
                addLink(createUrlLink(onClickUrl, urlStringId), spannedString.getSpanStart(it), spannedString.getSpanEnd(it))
            }
        }
    }

    private fun getUrlForAnnotation(it: Annotation): String? {
        val value = it.value
        // For example, an annotation value of "privacy_policy" yields the branded PRIVACY_POLICY
        // URI as a string, and any other value yields null.
        return when(value){
            "user_terms" -> brandedUrlCreator.getBrandedUri(Urls.EULA).toString()
            "privacy_policy" -> brandedUrlCreator.getBrandedUri(Urls.PRIVACY_POLICY).toString()
            "product_terms" -> brandedUrlCreator.getBrandedUri(Urls.TERM_OF_SERVICE).toString()
            else -> null
        }
    }

    private fun createUrlLink(onClickUrl: (String) -> Unit, privacyUrl: String): LinkAnnotation.Url {
        // Because a listener is supplied, Compose calls it instead of opening the URL itself; the
        // listener casts the link back to Url and hands its url to onClickUrl.
        return LinkAnnotation.Url(
            privacyUrl,
            TextLinkStyles(
                SpanStyle(
                    fontWeight = FontWeight.Bold,
                    textDecoration = TextDecoration.Underline,
                )
            ),
            linkInteractionListener = {
                onClickUrl.invoke((it as LinkAnnotation.Url).url)
            }
        )
    }

    /**
     * COMMON is the default and is served by the else branch, so any type other than ALERTS or
     * BEFORE_USE gets the general privacy message.
     */
    operator fun invoke(
        annotatedType: PrivacyPolicyAnnotatedType = PrivacyPolicyAnnotatedType.COMMON,
        onClickUrl: (String) -> Unit
    ): AnnotatedString {
        return when(annotatedType){
            PrivacyPolicyAnnotatedType.ALERTS -> buildMessage(R.string.privacyPolicyMessageAlerts, onClickUrl)
            PrivacyPolicyAnnotatedType.BEFORE_USE -> buildMessage(R.string.privacyPolicyBeforeUseMessage, onClickUrl)
            else -> buildMessage(R.string.privacyPolicyMessage, onClickUrl)
        }
    }

    companion object
}
