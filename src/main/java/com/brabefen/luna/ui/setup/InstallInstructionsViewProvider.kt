package com.brabefen.luna.ui.setup

import android.graphics.drawable.Drawable

/** What the install guide screen shows for one kind of instructions. */
data class InstallInstructionsViewProvider(
    val backgroundImage: Drawable?,
    val installInstructionMessage: String,
    val installInstructionDescription: String?,
    val actionBarTitle: String,
    val installInstructionDescriptionVisibility: Boolean,
    val installInstrBtnVisibility: Boolean,
    val installInstructionsBtnText: String,
    val continueBtnText: String,
)
