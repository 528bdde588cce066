/*
 * Each call flips a shared Compose boolean state, toggling whether the password is visible.
 */
package cn.cytatec.app.ui.auth

import androidx.compose.runtime.MutableState

/** 密码显隐切换 */
private class LoginScreenPwdToggle(
    private val pwdVisible: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        pwdVisible.value = !pwdVisible.value
    }
}
