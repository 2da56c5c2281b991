package org.galvivio.nowdex.ui.screens

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

/** One row of the credentials guide: an icon with a title and a body. */
data class CredentialFact(
    @DrawableRes val icon: Int,
    @StringRes val title: Int,
    @StringRes val body: Int,
)
