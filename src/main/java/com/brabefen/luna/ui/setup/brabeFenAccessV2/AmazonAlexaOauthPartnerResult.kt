/*
 * Holds a single code string as a Parcelable data class, so it can travel in Intents or Bundles.
 */
package com.brabefen.luna.ui.setup.brabeFenAccessV2

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class AmazonAlexaOauthPartnerResult(val code:String):Parcelable
