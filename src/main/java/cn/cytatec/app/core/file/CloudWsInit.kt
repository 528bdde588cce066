package cn.cytatec.app.core.file

import kotlinx.serialization.Serializable

/**
 * /cloud-ws/init 的结果：ok 与根目录路径。缺失时为 false / 空串，调用方据此报错。
 */
@Serializable
data class CloudWsInit(
    val ok: Boolean = false,
    val path: String = "",
)
