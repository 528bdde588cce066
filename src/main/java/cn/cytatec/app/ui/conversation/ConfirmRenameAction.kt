/*
 * Commits a rename from the draft text, then closes both the rename editor and the expanded panel.
 */
package cn.cytatec.app.ui.conversation

import androidx.compose.runtime.MutableState

internal class ConfirmRenameAction(
    private val onRename: (String) -> Unit,
    private val draftState: MutableState<String>,
    private val renamingState: MutableState<Boolean>,
    private val expandedState: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        // A blank or whitespace-only draft does nothing, so the editor stays open and onRename
        // never receives empty text.
        if (draftState.value.isNotBlank()) {
            onRename(draftState.value)
            renamingState.value = false
            expandedState.value = false
        }
    }
}
