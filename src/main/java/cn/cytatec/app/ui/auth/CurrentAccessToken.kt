/*
 * Returns the session's access token, or an empty string when none is set.
 */
package cn.cytatec.app.ui.auth

/** 取当前会话的访问令牌 */
internal class CurrentAccessToken(
    private val model: AuthViewModel
) : () -> String {
    override fun invoke(): String = model.session.accessToken ?: ""
}
