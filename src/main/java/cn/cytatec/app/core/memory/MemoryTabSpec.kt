/*
 * Serializable tab definition with a required key and label; the optional fields decode as null
 * when absent.
 */
package cn.cytatec.app.core.memory

import kotlinx.serialization.Serializable

@Serializable
data class MemoryTabSpec(
  val key: String,
  val label: String,
  val types: List<String>? = null,
  val mode: String? = null,
  val overview: Boolean? = null,
  val limit: Int? = null,
)
