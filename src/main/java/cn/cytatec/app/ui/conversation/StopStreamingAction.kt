/*
 * Forwards a no-argument callback to the view model's stopStreaming call.
 */
package cn.cytatec.app.ui.conversation

import cn.cytatec.app.ui.auth.AuthViewModel

internal class StopStreamingAction(
    private val vm: AuthViewModel,
) : Function0<Unit> {
    override fun invoke() = vm.stopStreaming()
}
