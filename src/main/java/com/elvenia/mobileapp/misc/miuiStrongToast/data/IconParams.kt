package com.elvenia.mobileapp.misc.miuiStrongToast.data

import kotlinx.serialization.Serializable

/**
 * 图标参数
 */
@Serializable
data class IconParams(
    /**
     * 图标资源的类别
     * 字段类型	String 可选
     */
    var category: String? = null,

    /**
     * 图标格式
     * 字段类型	String 可选
     */
    var iconFormat: String? = null,

    /**
     * 图标资源名称
     * 字段类型	String 可选
     */
    var iconResName: String? = null,

    /**
     * 图标的资源类型
     * 字段类型	INT 可选，默认 0
     */
    var iconType: Int = 0,
)
