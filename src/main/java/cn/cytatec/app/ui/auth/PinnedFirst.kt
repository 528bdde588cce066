/*
 * Sorts conversations with pinned == 1 first; arguments are swapped because false compares below
 * true.
 */
package cn.cytatec.app.ui.auth

import cn.cytatec.app.core.conversation.ConversationSummary

/**
 * 主比较器：置顶在前。
 */
internal class PinnedFirst : Comparator<ConversationSummary> {
    override fun compare(a: ConversationSummary, b: ConversationSummary): Int =
        compareValues(b.pinned == 1, a.pinned == 1)
}
