package cn.cytatec.app.core.meeting

import kotlinx.serialization.Serializable

/**
 * 服务端返回的工作组原始条目；缺少 id 时为空串，其余缺省为 null。
 */
@Serializable
data class UserWorkgroupRaw(
    val id: String = "",
    val name: String? = null,
    val workgroup_id: String? = null,
    val type: String? = null,
    val agentModelId: String? = null,
)
