/*
 * Decoded memory taxonomy payload holding its tab specs.
 */
package cn.cytatec.app.core.memory

import kotlinx.serialization.Serializable

/**
 * Missing tabs decode as an empty list.
 */
@Serializable
data class MemoryTaxonomyResponse(
    val tabs: List<MemoryTabSpec> = emptyList(),
)
