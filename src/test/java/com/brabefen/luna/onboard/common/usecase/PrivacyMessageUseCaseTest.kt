/*
 * Builds the consent message through PrivacyMessageUseCase under Robolectric and checks its link
 * annotations. The default call links two phrases to their branded pages, and tapping a link
 * passes its URL to the callback. The BEFORE_USE variant links three branded pages, in the order
 * the list asserts.
 */
package com.brabefen.luna.onboard.common.usecase

import android.app.Application
import androidx.compose.ui.text.LinkAnnotation
import androidx.test.core.app.ApplicationProvider
import com.brabefen.luna.constants.Urls
import com.brabefen.luna.network.http.BrandedUrlCreator
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The consent text of the sign-in and create-account screens: its marked words link to the branded pages. */
@RunWith(RobolectricTestRunner::class)
class PrivacyMessageUseCaseTest {

    /**
     * The same BrandedUrlCreator is given to the use case and used to build the expected URLs, so
     * both sides apply the same branding.
     */
    private val urls = BrandedUrlCreator()
    private val useCase = PrivacyMessageUseCase(ApplicationProvider.getApplicationContext<Application>(), urls)

    @Test
    fun markedWordsLinkToTheirPagesAndTapsHandTheUrlOn() {
        val tapped = mutableListOf<String>()
        // Each tap appends its URL, so the list records taps in the order they happen.
        val message = useCase(onClickUrl = { tapped += it })
        val links = message.getLinkAnnotations(0, message.length)

        // The first link covers "User Terms" and the second "Privacy Policy", so index 1 below is
        // the privacy page.
        assertEquals(listOf("User Terms", "Privacy Policy"), links.map { message.substring(it.start, it.end) })
        val policy = links[1].item as LinkAnnotation.Url
        assertEquals(urls.getBrandedUri(Urls.PRIVACY_POLICY).toString(), policy.url)
        policy.linkInteractionListener!!.onClick(policy)
        assertEquals(listOf(policy.url), tapped)
    }

    @Test
    fun beforeUseTextAlsoLinksTheProductTerms() {
        // BEFORE_USE adds the EULA link ahead of the terms of service and the privacy policy.
        val message = useCase(PrivacyPolicyAnnotatedType.BEFORE_USE) {}
        val links = message.getLinkAnnotations(0, message.length).map { (it.item as LinkAnnotation.Url).url }
        assertEquals(listOf(Urls.EULA, Urls.TERM_OF_SERVICE, Urls.PRIVACY_POLICY).map { urls.getBrandedUri(it).toString() }, links)
    }
}
