/*
 * Writes a feedback submission's outcome into three Compose states that the caller owns.
 */
package cn.cytatec.app.ui.shell

import androidx.compose.runtime.MutableState

/** 提交意见反馈的结果回调。 */
internal class FeedbackSubmitResult(
    private val busy: MutableState<Boolean>,
    private val sent: MutableState<Boolean>,
    private val err: MutableState<String>,
) : (String?) -> Unit {
    override fun invoke(error: String?) {
        busy.value = false
        // Null means success; otherwise the message fills err and sent is left unchanged.
        if (error == null) sent.value = true else err.value = error
    }
}
