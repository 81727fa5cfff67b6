/*
 * Serializable holder pairing optional icon and text parameters, each null by default.
 */
package com.elvenia.mobileapp.misc.miuiStrongToast.data

import kotlinx.serialization.Serializable

@Serializable
data class Left(
    var iconParams: IconParams? = null,
    var textParams: TextParams? = null,
)
