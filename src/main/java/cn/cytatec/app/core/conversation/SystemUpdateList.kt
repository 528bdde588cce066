/*
 * Wraps update records, and a missing updates field decodes as an empty list.
 */
package cn.cytatec.app.core.conversation

import kotlinx.serialization.Serializable

@Serializable
data class SystemUpdateList(val updates: List<SystemUpdate> = emptyList())
