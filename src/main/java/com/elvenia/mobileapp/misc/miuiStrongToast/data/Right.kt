/*
 * Serializable holder with optional icon and text parameters, both defaulting to null.
 */
package com.elvenia.mobileapp.misc.miuiStrongToast.data

import kotlinx.serialization.Serializable

@Serializable
data class Right(
    var iconParams: IconParams? = null,
    var textParams: TextParams? = null,
)
