/*
 * Checks how stored message rows are grouped into one memory item per session, and how tags are
 * parsed from JSON text.
 */
package cn.cytatec.app.core.memory

import org.junit.Assert.assertEquals
import org.junit.Test

class MemoryModelsTest {
    /**
     * project_id is p- plus the session id, so each item's project can be traced back to its rows.
     */
    private fun row(sid: String, role: String, content: String?, at: String) = StoredMessageRow(sid, role, content, at, "p-$sid")

    /** 按会话并成条目：顺序、标题、正文截断、首末时间，以及没有用户消息时的回退。 */
    @Test
    fun groupsMessagesPerSession() {
        val long = "长".repeat(120)
        val items = groupMessagesIntoItems(listOf(
            row("s2", "assistant", "先到的回答", "t1"),
            row("s1", "user", "   ", "t2"),
            row("s2", "user", long, "t3"),
            row("s1", "assistant", null, "t4"),
            row("s3", "assistant", "只有回答", "t5"),
        ), "chats")
        // Sessions keep the order in which they first appear, not an order sorted by id.
        assertEquals(listOf("s2", "s1", "s3"), items.map { it.id })
        // The title is the first user message cut to 40 characters. s1's user text is blank and s3
        // has none, so both fall back to the session id.
        assertEquals(listOf("长".repeat(40), "s1", "s3"), items.map { it.title })
        // Each line is "[role] text" with the text cut to 100 characters. A null content, as in
        // s1, leaves nothing after the tag.
        assertEquals("[assistant] 先到的回答\n[user] ${"长".repeat(100)}", items[0].content)
        assertEquals("[user]    \n[assistant] ", items[1].content)
        assertEquals(listOf("t1" to "t3", "t2" to "t4", "t5" to "t5"), items.map { it.created_at to it.updated_at })
        assertEquals(setOf("chats"), items.map { it.memory_type }.toSet())
        assertEquals("p-s2", items[0].project_id)
        assertEquals(emptyList<TeamMemory>(), groupMessagesIntoItems(emptyList(), "chats"))
    }

    @Test
    fun parsesTags() {
        // Scalars inside a top-level JSON array become strings, and nested objects and arrays are
        // dropped. An object, plain text or empty input gives an empty list.
        assertEquals(listOf("示例", "2", "true"), parseMemoryTags("""["示例", 2, true, {"x": 1}, ["y"]]"""))
        assertEquals(emptyList<String>(), parseMemoryTags("""{"tags": ["a"]}"""))
        assertEquals(emptyList<String>(), parseMemoryTags("示例, 标签"))
        assertEquals(emptyList<String>(), parseMemoryTags(""))
    }
}
