package cn.cytatec.app.ui.auth

import kotlinx.serialization.Serializable

/**
 * 图片上传接口返回的结构。
 */
@Serializable
internal data class UploadImageResponse(
    val id: String = "",
    val url: String = "",
)
