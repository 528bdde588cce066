/*
 * Sends on a button click by delegating to doSend with the captured UI state, view model and draft
 * state.
 */
package cn.cytatec.app.ui.conversation

import androidx.compose.runtime.MutableState
import cn.cytatec.app.ui.auth.AuthUiState
import cn.cytatec.app.ui.auth.AuthViewModel

internal class SendClickAction(
    private val state: AuthUiState,
    private val vm: AuthViewModel,
    private val draftState: MutableState<String>,
) : Function0<Unit> {
    override fun invoke() = doSend(state, vm, draftState)
}
