/*
 * Wraps the delete callback as a Function0 for click handlers.
 */
package cn.cytatec.app.ui.conversation

internal class DeleteAction(private val onDelete: () -> Unit) : Function0<Unit> {
    override fun invoke() = onDelete()
}
