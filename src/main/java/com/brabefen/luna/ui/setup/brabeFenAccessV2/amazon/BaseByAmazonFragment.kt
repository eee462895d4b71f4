/*
 * Base fragment for the Amazon key setup screens. It reads the navigation arguments and gets a
 * WorksWithPartnerViewModel scoped to the host activity. Whichever side reads the view model first
 * builds it with these arguments, and the other side reuses that instance.
 */
package com.brabefen.luna.ui.setup.brabeFenAccessV2.amazon

import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.navigation.fragment.navArgs

import com.brabefen.luna.ui.setup.brabeFenAccessV2.WorksWithPartnerViewModel
import com.brabefen.luna.ui.setup.brabeFenAccessV2.WorksWithPartnerViewModelFactory

import dagger.hilt.android.AndroidEntryPoint
import dagger.hilt.android.lifecycle.withCreationCallback

@AndroidEntryPoint
open class BaseByAmazonFragment : Fragment() {

    /**
     * These come from the bundle the host activity passes to setGraph, so they hold the same
     * partner and setup result the activity was started with.
     */
    val mSafeArgs by navArgs<BaseByAmazonFragmentArgs>()

    /**
     * Activity-scoped ViewModel, created through the assisted factory with the partner from the arguments
     */
    val mViewModel: WorksWithPartnerViewModel by activityViewModels(
        extrasProducer = {
            defaultViewModelCreationExtras.withCreationCallback<WorksWithPartnerViewModelFactory> {
                // The factory receives the partner twice: once as the whole object and once as its
                // id.
                it.create(mSafeArgs.partner, mSafeArgs.partner.id)
            }
        }
    )
}
