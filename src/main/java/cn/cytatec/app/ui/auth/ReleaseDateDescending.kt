/*
 * Sorts updates by release_date as plain strings, largest first; null counts as empty, so it ends
 * last.
 */
package cn.cytatec.app.ui.auth

import cn.cytatec.app.core.conversation.SystemUpdate

/**
 * 系统更新日志：按 release_date 倒序。空串排后。
 */
internal class ReleaseDateDescending : Comparator<SystemUpdate> {
    override fun compare(a: SystemUpdate, b: SystemUpdate): Int =
        compareValues(b.release_date ?: "", a.release_date ?: "")
}
