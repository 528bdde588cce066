/*
 * Holds one team memory record for kotlinx.serialization, with tags kept as raw text that defaults
 * to "[]" and pinned stored as an Int.
 */
package cn.cytatec.app.core.memory

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding accepts input that lacks any of these keys.
 */
@Serializable
data class TeamMemory(
    val id: String = "",
    val external_id: String? = null,
    val author_id: String? = null,
    val project_id: String? = null,
    val memory_type: String = "",
    val title: String? = null,
    val content: String = "",
    val content_type: String = "",
    val tags: String = "[]",
    val pinned: Int = 0,
    val created_at: String = "",
    val updated_at: String = "",
)
