/*
 * Breaks ties from the previous comparator by updated_at string, largest first; null counts as
 * empty and ends last.
 */
package cn.cytatec.app.ui.auth

import cn.cytatec.app.core.conversation.ConversationSummary

/**
 * 副比较器：同置顶下按 updated_at 倒序。
 */
internal class ThenByUpdatedAt(
    private val previous: Comparator<ConversationSummary>,
) : Comparator<ConversationSummary> {
    override fun compare(a: ConversationSummary, b: ConversationSummary): Int {
        val first = previous.compare(a, b)
        return if (first != 0) first else compareValues(b.updated_at ?: "", a.updated_at ?: "")
    }
}
