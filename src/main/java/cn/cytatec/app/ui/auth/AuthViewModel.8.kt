package cn.cytatec.app.ui.auth

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import cn.cytatec.app.core.auth.AuthSession
import cn.cytatec.app.core.config.AppConfig
import cn.cytatec.app.core.conversation.ConversationSummary
import cn.cytatec.app.core.conversation.OkResponse
import cn.cytatec.app.core.net.ApiException
import cn.cytatec.app.core.net.dxJson
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

class AuthViewModel(app: Application) : AndroidViewModel(app) {
    private val session = AuthSession(app)
    private val _state = MutableStateFlow(AuthUiState())
    val state: StateFlow<AuthUiState> = _state.asStateFlow()

    /** 切换置顶 */
    fun togglePin(conv: ConversationSummary) {
        // With no session, the call does nothing and sets no error.
        if (!session.isAuthenticated()) return
        // Computed from the passed snapshot before launching. Any pinned value other than 1 counts
        // as unpinned, so the toggle pins it.
        val next = conv.pinned != 1
        viewModelScope.launch {
            try {
                val client = session.api
                val res = client.request(
                    "PUT",
                    "${AppConfig.v1Api}/conversation/${conv.id}",
                    dxJson.encodeToString(JsonObject.serializer(), buildJsonObject { put("pinned", next) }),
                )
                client.requireOk(res)
                val root = dxJson.parseToJsonElement(res.body).jsonObject
                // The decoded value is unused: a body that doesn't parse as OkResponse throws
                // here, goes to the generic catch, and leaves the list untouched.
                dxJson.decodeFromJsonElement(OkResponse.serializer(), root["data"] as? JsonObject ?: root)
                // Local state changes only after the server accepts. The list goes through resort
                // because the pinned flag changed.
                _state.update { s ->
                    s.copy(
                        conversations = resort(s.conversations.map {
                            if (it.id == conv.id) it.copy(pinned = if (next) 1 else 0) else it
                        }),
                        error = null,
                    )
                }
            } catch (e: ApiException) {
                _state.update { it.copy(error = e.message) }
            } catch (e: Exception) {
                // A null message falls back to the network text.
                _state.update { it.copy(error = "操作失败：${e.message ?: "网络异常"}") }
            }
        }
    }

    /** 重命名会话 */
    fun renameConversation(conv: ConversationSummary, title: String) {
        if (!session.isAuthenticated()) return
        val trimmed = title.trim()
        // A whitespace-only title is rejected without any request.
        if (trimmed.isEmpty()) {
            _state.update { it.copy(error = "名字不能为空") }
            return
        }
        // Titles are capped at 60 characters. The same string is sent and stored locally, so both
        // agree.
        val finalTitle = trimmed.take(60)
        viewModelScope.launch {
            try {
                val client = session.api
                val res = client.request(
                    "PUT",
                    "${AppConfig.v1Api}/conversation/${conv.id}",
                    dxJson.encodeToString(JsonObject.serializer(), buildJsonObject { put("title", finalTitle) }),
                )
                client.requireOk(res)
                val root = dxJson.parseToJsonElement(res.body).jsonObject
                dxJson.decodeFromJsonElement(OkResponse.serializer(), root["data"] as? JsonObject ?: root)
                _state.update { s ->
                    s.copy(
                        conversations = s.conversations.map {
                            if (it.id == conv.id) it.copy(title = finalTitle) else it
                        },
                        error = null,
                    )
                }
            } catch (e: ApiException) {
                _state.update { it.copy(error = e.message) }
            } catch (e: Exception) {
                _state.update { it.copy(error = "重命名失败：${e.message ?: "网络异常"}") }
            }
        }
    }

}
