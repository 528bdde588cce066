/*
 * Wraps the pin callback as a Function0 for click handlers.
 */
package cn.cytatec.app.ui.conversation

internal class PinAction(
    private val onPin: () -> Unit,
) : Function0<Unit> {
    override fun invoke() = onPin()
}
