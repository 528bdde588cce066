package cn.cytatec.app.core.meeting

import kotlinx.serialization.Serializable

/**
 * 会议角色
 *
 * - id：角色槽位 id
 * - wgId/wgName：工作组身份（id 唯一标识；name 用于展示）
 * - tier：该工作组下选中的 Tier（可为空）
 * - modelId/modelLabel：当前角色要用的模型（id 与展示用 label）
 */
@Serializable
data class MeetingRoleItem(
    val id: String,
    val wgName: String,
    val wgId: String,
    val tier: Int? = null,
    val modelId: String,
    val modelLabel: String,
)
