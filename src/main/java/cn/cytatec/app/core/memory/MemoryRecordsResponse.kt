/*
 * Serializable team memory list with a total; absent fields decode as an empty list and zero.
 */
package cn.cytatec.app.core.memory

import kotlinx.serialization.Serializable

@Serializable
data class MemoryRecordsResponse(
  val items: List<TeamMemory> = emptyList(),
  val total: Int = 0,
)
