/*
 * Serializable record of one update, where any absent field decodes as null.
 */
package cn.cytatec.app.core.conversation

import kotlinx.serialization.Serializable

@Serializable
data class SystemUpdate(
    val version: String? = null,
    val title: String? = null,
    val release_date: String? = null
)
