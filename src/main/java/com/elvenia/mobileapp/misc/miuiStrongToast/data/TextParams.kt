package com.elvenia.mobileapp.misc.miuiStrongToast.data

import kotlinx.serialization.Serializable

/**
 * 文本参数
 */
@Serializable
data class TextParams(
    /**
     * 文本内容
     * 字段类型	String 可选
     */
    var text: String? = null,

    /**
     * 文本颜色
     * 字段类型	INT 可选，默认 0
     */
    var textColor: Int = 0,
)
