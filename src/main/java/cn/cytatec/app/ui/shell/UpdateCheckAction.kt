/*
 * Calls UpdateCenter.checkNow unless the captured checking flag is true.
 */
package cn.cytatec.app.ui.shell

import cn.cytatec.app.core.update.UpdateCenter

/**
 * checking is fixed at construction, so a later state change needs a new instance.
 */
internal class UpdateCheckAction(private val checking: Boolean) : () -> Unit {
    override fun invoke() { if (!checking) UpdateCenter.checkNow() }
}
