/*
 * Turns stored message rows into one memory item per session, and reads tag lists out of JSON
 * text.
 */
package cn.cytatec.app.core.memory

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive

/**
 * Groups messages by session_id into one memory item per session.
 */
fun groupMessagesIntoItems(msgs: List<StoredMessageRow>, tabKey: String): List<TeamMemory> {
    if (msgs.isEmpty()) return emptyList()
    // groupBy keeps sessions in first-seen order and rows in their input order, so the first and
    // last rows below depend on how the caller ordered them.
    val groups = msgs.groupBy { it.session_id }
    return groups.map { (sid, rows) ->
        val firstUser = rows.firstOrNull { it.role == "user" }
        // The title is the first 40 characters of the first user message; a blank or missing user
        // message falls back to the session id.
        val title = firstUser?.content?.take(40)?.ifBlank { sid } ?: sid
        // Each row becomes a line like "[user] hello", with content cut to 100 characters; null
        // content gives an empty text.
        val content = rows.joinToString("\n") { "[${it.role}] ${it.content?.take(100) ?: ""}" }
        // created_at comes from the first row and updated_at from the last row in list order, not
        // from comparing the timestamps.
        TeamMemory(
            id = sid,
            project_id = rows.firstOrNull()?.project_id,
            memory_type = tabKey,
            title = title,
            content = content,
            content_type = "markdown",
            created_at = rows.firstOrNull()?.created_at ?: "",
            updated_at = rows.lastOrNull()?.created_at ?: "",
        )
    }
}

fun parseMemoryTags(raw: String): List<String> {
    return try {
        // Valid JSON that is not an array yields an empty list, and non-primitive array elements
        // are dropped.
        val arr = Json.parseToJsonElement(raw) as? JsonArray
        arr?.mapNotNull { (it as? JsonPrimitive)?.content } ?: emptyList()
    } catch (e: Exception) {
        emptyList()
    }
}
