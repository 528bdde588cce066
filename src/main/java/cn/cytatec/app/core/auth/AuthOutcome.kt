package cn.cytatec.app.core.auth

/** 一次认证动作的结果（供 UI 区分成功 / 错误文案）。 */
sealed class AuthOutcome {
    object Success : AuthOutcome()
    /**
     * Carries the error text for the UI; Success carries nothing.
     */
    data class Failure(val message: String) : AuthOutcome()
}
