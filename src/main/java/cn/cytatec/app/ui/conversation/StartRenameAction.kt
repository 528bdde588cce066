/*
 * Enters rename mode for a conversation, seeding the draft with its current title before the
 * editor opens.
 */
package cn.cytatec.app.ui.conversation

import androidx.compose.runtime.MutableState
import cn.cytatec.app.core.conversation.ConversationSummary

internal class StartRenameAction(
    private val conv: ConversationSummary,
    private val draftState: MutableState<String>,
    private val renamingState: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        // A null title starts the editor empty rather than with the text "null".
        draftState.value = conv.title ?: ""
        renamingState.value = true
    }
}
