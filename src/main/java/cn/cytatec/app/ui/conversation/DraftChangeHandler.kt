/*
 * Writes each edited text into the draft state, so readers of that state recompose with it.
 */
package cn.cytatec.app.ui.conversation

import androidx.compose.runtime.MutableState

internal class DraftChangeHandler(
    private val draftState: MutableState<String>,
) : Function1<String, Unit> {
    override fun invoke(text: String) { draftState.value = text }
}
