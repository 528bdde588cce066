package cn.cytatec.app.ui.auth

import androidx.lifecycle.viewModelScope
import cn.cytatec.app.core.auth.AuthSession
import cn.cytatec.app.core.memory.MemoryMessagesResponse
import cn.cytatec.app.core.memory.MemoryRecordsResponse
import cn.cytatec.app.core.memory.MemoryTabSpec
import cn.cytatec.app.core.memory.TeamMemory
import cn.cytatec.app.core.memory.groupMessagesIntoItems
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.jsonObject

class AuthViewModel(app: android.app.Application) : androidx.lifecycle.AndroidViewModel(app) {
  private val session = AuthSession(app)
  private val _state = MutableStateFlow(AuthUiState())

  /** 「记忆」页重拉当前 tab 的数据 */
  fun refreshMemory() {
    val key = _state.value.memorySelectedTab ?: return
    val spec = _state.value.memoryTabs.firstOrNull { it.key == key } ?: return
    // Skips the call while an earlier load is still marked in flight.
    if (_state.value.memoryLoading) return
    viewModelScope.launch { loadMemoryItems(spec) }
  }

  private suspend fun loadMemoryItems(spec: MemoryTabSpec) {
    _state.update { it.copy(memoryLoading = true, memoryError = null) }
    val limit = spec.limit ?: 500
    try {
      when {
        // Branch order matters: overview beats mode, and mode beats types.
        spec.overview == true -> {
          // 概览：不拉数据
          _state.update { it.copy(memoryLoading = false, memoryItems = emptyList()) }
        }
        spec.mode != null -> {
          val raw = session.api.request(
            "GET",
            "${cn.cytatec.app.core.config.AppConfig.baseUrl}/v1/api/memory/messages?mode=${enc(spec.mode)}&limit=$limit",
          )
          session.api.requireOk(raw)
          val data = cn.cytatec.app.core.net.dxJson.parseToJsonElement(raw.body)
          val obj = data.jsonObject
          // Responses may wrap the payload under "data". If that key is missing or not an object,
          // the top-level object is decoded instead.
          val payload = (obj["data"] as? kotlinx.serialization.json.JsonObject) ?: obj
          val resp = cn.cytatec.app.core.net.dxJson.decodeFromJsonElement(
            MemoryMessagesResponse.serializer(),
            payload,
          )
          val groups = groupMessagesIntoItems(resp.messages, spec.key)
          _state.update { it.copy(memoryLoading = false, memoryItems = groups) }
        }
        spec.types.isNullOrEmpty() -> {
          _state.update { it.copy(memoryLoading = false, memoryItems = emptyList()) }
        }
        else -> {
          // For example, types ["a","b"] are sent as "a%2Cb".
          val types = spec.types.joinToString(",")
          val raw = session.api.request(
            "GET",
            "${cn.cytatec.app.core.config.AppConfig.baseUrl}/v1/api/memory/records?types=${enc(types)}&status=active&limit=$limit",
          )
          session.api.requireOk(raw)
          val data = cn.cytatec.app.core.net.dxJson.parseToJsonElement(raw.body)
          val obj = data.jsonObject
          val payload = (obj["data"] as? kotlinx.serialization.json.JsonObject) ?: obj
          val resp = cn.cytatec.app.core.net.dxJson.decodeFromJsonElement(
            MemoryRecordsResponse.serializer(),
            payload,
          )
          _state.update { it.copy(memoryLoading = false, memoryItems = resp.items) }
        }
      }
    } catch (e: Exception) {
      val msg = e.message
      _state.update {
        it.copy(
          memoryLoading = false,
          memoryItems = emptyList(),
          memoryError = describeMemoryFailure(msg),
        )
      }
    }
  }

  private fun describeMemoryFailure(raw: String?): String =
    when {
      // The failure kind is guessed from the exception message text. A null message counts as a
      // connection failure.
      raw?.contains("401") == true || raw?.contains("未登录") == true ->
        "需登录后才能读记忆"
      else -> "连不上服务器"
    }

  /**
   * URLEncoder applies form encoding and turns spaces into '+'. Swapping them for %20 keeps spaces
   * as spaces in the query, and a literal '+' is already %2B so it is untouched.
   */
  private fun enc(p: String): String =
    java.net.URLEncoder.encode(p, "UTF-8").replace("+", "%20")

  /** 打开记忆详情 */
  fun openMemoryDetail(item: TeamMemory) {
    _state.update { it.copy(memoryDetail = item) }
  }

  fun closeMemoryDetail() {
    _state.update { it.copy(memoryDetail = null) }
  }
}
