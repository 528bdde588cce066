/*
 * Carries optional overview text with a version number that defaults to zero.
 */
package cn.cytatec.app.core.memory

import kotlinx.serialization.Serializable

@Serializable
data class MemoryOverview(
    val content: String? = null,
    val version: Int = 0,
)
