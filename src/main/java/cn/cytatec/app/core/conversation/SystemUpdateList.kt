package cn.cytatec.app.core.conversation

import kotlinx.serialization.Serializable

// ===== System Updates =====
@Serializable
data class SystemUpdateList(val updates: List<SystemUpdate> = emptyList())
