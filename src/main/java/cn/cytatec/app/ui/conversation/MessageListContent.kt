/*
 * Fills a lazy list with one row per message in the UI state, then appends a single extra row
 * while a reply is streaming.
 */
package cn.cytatec.app.ui.conversation

import androidx.compose.foundation.lazy.LazyListScope
import cn.cytatec.app.ui.auth.AuthUiState

internal class MessageListContent(
    private val state: AuthUiState,
) : Function1<LazyListScope, Unit> {
    override fun invoke(lazyColumn: LazyListScope) {
        val messages = state.messages
        lazyColumn.items(
            count = messages.size,
            key = null,
            contentType = messageContentTypeOf(nullContentType, messages),
            itemContent = { idx -> MessageItem(messages, state, idx) },
        )
        // The fixed "streaming" key keeps this row apart from the message rows, which use
        // position-based keys because their key is null.
        if (state.isStreaming) {
            lazyColumn.item(key = "streaming") { StreamingItem(state) }
        }
    }
}
