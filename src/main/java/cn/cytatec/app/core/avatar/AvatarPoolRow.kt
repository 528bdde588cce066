package cn.cytatec.app.core.avatar

import kotlinx.serialization.Serializable

/**
 * 头像池中的单行。
 * @param name    名称
 * @param dataUrl data URL
 * @param label   标签（nullable）
 */
@Serializable
data class AvatarPoolRow(
    val name: String = "",
    val dataUrl: String = "",
    val label: String? = null,
)
