/*
 * Shows the in-progress streaming text from the auth UI state as one lazy-list item.
 */
package cn.cytatec.app.ui.conversation

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import cn.cytatec.app.ui.auth.AuthUiState

@Composable
internal fun LazyItemScope.StreamingItem(state: AuthUiState) {
    StreamingBubble(state.streamingText)
}
