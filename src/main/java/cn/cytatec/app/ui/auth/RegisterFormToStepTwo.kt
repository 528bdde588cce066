/*
 * Each call sets the shared step state to 2; repeated calls leave it unchanged.
 */
package cn.cytatec.app.ui.auth

import androidx.compose.runtime.MutableState

/** 切换到第 2 步 */
private class RegisterFormToStepTwo(
    private val step: MutableState<Int>
) : () -> Unit {
    override fun invoke() {
        step.value = 2
    }
}
