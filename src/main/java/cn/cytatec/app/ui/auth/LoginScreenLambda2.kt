package cn.cytatec.app.ui.auth

/**
 * Does nothing when invoked; one shared object serves every caller.
 */
private object LoginScreenLambda2 : Function0<Unit> {
    override fun invoke() {
    }
}
