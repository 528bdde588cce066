/*
 * Renders the message at idx in items as a MessageBubble, and passes it the avatar from the auth
 * UI state.
 */
package cn.cytatec.app.ui.conversation

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import cn.cytatec.app.core.conversation.ConversationMessage
import cn.cytatec.app.ui.auth.AuthUiState

@Composable
internal fun LazyItemScope.MessageItem(
    items: List<ConversationMessage>,
    state: AuthUiState,
    idx: Int,
) {
    // An idx outside items throws IndexOutOfBoundsException.
    val message = items[idx]
    MessageBubble(
        message = message,
        avatar = state.avatar,
    )
}
