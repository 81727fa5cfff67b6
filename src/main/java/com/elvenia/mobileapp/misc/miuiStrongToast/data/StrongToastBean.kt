/*
 * Serializable top-level object that groups an optional Left and Right part, each null by default.
 */
package com.elvenia.mobileapp.misc.miuiStrongToast.data

import kotlinx.serialization.Serializable

@Serializable
data class StrongToastBean(
    var left: Left? = null,
    var right: Right? = null,
)
