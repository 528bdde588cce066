package cn.cytatec.app.core.meeting

import kotlinx.serialization.Serializable

/**
 * 用户工作组列表；缺少 "workgroups" 时为空列表。
 */
@Serializable
data class WorkgroupListResponse(
    val workgroups: List<UserWorkgroupRaw> = emptyList(),
)
