/*
 * Copies each edited text into the draft state, with no trimming or validation.
 */
package cn.cytatec.app.ui.conversation

import androidx.compose.runtime.MutableState

internal class RenameDraftChange(private val draftState: MutableState<String>) : Function1<String, Unit> {
    override fun invoke(text: String) { draftState.value = text }
}
