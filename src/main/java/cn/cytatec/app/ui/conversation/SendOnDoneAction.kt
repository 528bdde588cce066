/*
 * Sends from the keyboard action key through the same doSend call as SendClickAction; the
 * KeyboardActionScope argument is not read, so both paths behave alike.
 */
package cn.cytatec.app.ui.conversation

import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.runtime.MutableState
import cn.cytatec.app.ui.auth.AuthUiState
import cn.cytatec.app.ui.auth.AuthViewModel

internal class SendOnDoneAction(
    private val state: AuthUiState,
    private val vm: AuthViewModel,
    private val draftState: MutableState<String>,
) : Function1<KeyboardActionScope, Unit> {
    override fun invoke(scope: KeyboardActionScope) = doSend(state, vm, draftState)
}
