/*
 * Holds one completedOauth flag as a Parcelable data class, so it can travel in Intents or
 * Bundles.
 */
package com.brabefen.luna.ui.setup.brabeFenAccessV2

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class GenericBrabeFenOauthPartnerResult(val completedOauth:Boolean):Parcelable
