/*
 * Wraps AuthViewModel.startListening as a no-argument function object.
 */
package cn.cytatec.app.ui.shell

import cn.cytatec.app.ui.auth.AuthViewModel

/** 开始监听。 */
internal class StartListeningAction(private val vm: AuthViewModel) : () -> Unit {
    override fun invoke() { vm.startListening() }
}
