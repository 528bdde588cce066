package cn.cytatec.app.core.file

import kotlinx.serialization.Serializable

/**
 * /cloud-ws/list 的结果；没有 items 字段时为空目录。
 */
@Serializable
data class CloudWsList(
    val items: List<CloudWsItem> = emptyList(),
)
