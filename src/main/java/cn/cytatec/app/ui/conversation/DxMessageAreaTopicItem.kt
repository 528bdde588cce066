/*
 * Renders the topic group at idx as a TopicCard, marks it current when its id matches
 * state.currentTopicId, and passes it the state's avatar.
 */
package cn.cytatec.app.ui.conversation

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import cn.cytatec.app.ui.auth.AuthUiState

@Composable
internal fun LazyItemScope.TopicItem(
    items: List<TopicGroup>,
    state: AuthUiState,
    idx: Int,
) {
    val group = items[idx]
    TopicCard(
        topic = group,
        isCurrent = group.id == state.currentTopicId,
        avatar = state.avatar,
    )
}
