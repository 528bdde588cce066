/*
 * Each call sets the shared countdown seconds state to 60, overwriting any remaining value.
 */
package cn.cytatec.app.ui.auth

import androidx.compose.runtime.MutableState

/** 将倒计时秒数设为 60 */
private class RegisterFormCountdownStart(
    private val secs: MutableState<Int>
) : () -> Unit {
    override fun invoke() {
        secs.value = 60
    }
}
