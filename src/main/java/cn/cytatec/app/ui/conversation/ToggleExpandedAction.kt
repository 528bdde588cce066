/*
 * Toggles the expanded panel and ends renaming whenever it closes.
 */
package cn.cytatec.app.ui.conversation

import androidx.compose.runtime.MutableState

internal class ToggleExpandedAction(
    private val expandedState: MutableState<Boolean>,
    private val renamingState: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        expandedState.value = !expandedState.value
        // Collapsing also clears the renaming flag; expanding leaves it unchanged.
        if (!expandedState.value) renamingState.value = false
    }
}
