/*
 * Parameterless callback whose invocation does nothing.
 */
package cn.cytatec.app.ui.auth

private object LoginScreenNoOp : Function0<Unit> {
    override fun invoke() {
    }
}
