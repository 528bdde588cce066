/*
 * Forwards a no-argument callback to the view model's clearSendError call.
 */
package cn.cytatec.app.ui.conversation

import cn.cytatec.app.ui.auth.AuthViewModel

internal class ClearSendErrorAction(
    private val vm: AuthViewModel,
) : Function0<Unit> {
    override fun invoke() = vm.clearSendError()
}
