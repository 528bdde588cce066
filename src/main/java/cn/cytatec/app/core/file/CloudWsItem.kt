package cn.cytatec.app.core.file

import kotlinx.serialization.Serializable

/**
 * 云工作区目录中的一项（文件或目录）。缺失字段按默认值解码；size 可缺省为 null（目录通常不带）。
 */
@Serializable
data class CloudWsItem(
    val name: String = "",
    val path: String = "",
    val isDirectory: Boolean = false,
    val size: Long? = null,
)
