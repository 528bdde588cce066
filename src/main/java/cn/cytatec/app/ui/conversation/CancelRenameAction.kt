/*
 * Exits rename mode by setting the shared renaming flag to false.
 */
package cn.cytatec.app.ui.conversation

import androidx.compose.runtime.MutableState

internal class CancelRenameAction(private val renamingState: MutableState<Boolean>) : Function0<Unit> {
    override fun invoke() { renamingState.value = false }
}
