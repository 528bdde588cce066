/*
 * Holds one work group's selectable options, where an empty tier list means no tier can be picked.
 */
package cn.cytatec.app.core.meeting

/**
 * 工作组的可选项元信息
 *
 * - tiers：为空代表没有可选档位
 * - agentModelId：该工作组对应的模型 id（可为空）
 */
data class MeetingWgOption(
    val id: String,
    val name: String,
    val type: String?,
    val tiers: List<Int>,
    val agentModelId: String?,
) {
    /**
     * Recomputed on each read from tiers, so it turns false once tiers is empty.
     */
    val hasTiers: Boolean get() = tiers.isNotEmpty()
}
