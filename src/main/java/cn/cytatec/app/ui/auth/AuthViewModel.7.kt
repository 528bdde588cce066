package cn.cytatec.app.ui.auth

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import cn.cytatec.app.core.auth.AuthSession
import cn.cytatec.app.core.config.AppConfig
import cn.cytatec.app.core.conversation.ConversationSummary
import cn.cytatec.app.core.net.dxJson
import cn.cytatec.app.core.net.parseError
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class AuthViewModel(application: Application) : AndroidViewModel(application) {
    private var streamJob: Job? = null
    private val session = AuthSession(application)
    private val _state = MutableStateFlow(AuthUiState())

    fun openConversation(conv: ConversationSummary) {
        streamJob?.cancel()
        // Unlike startNewConversation and closeConversation, this keeps roundSyncFailed and
        // currentTopicId.
        _state.update {
            it.copy(
                currentConversationId = conv.id,
                currentConversationTitle = conv.title?.ifBlank { null } ?: "未命名会话",
                messages = emptyList(),
                loadingMessages = true,
                loadError = null,
                sending = false,
                sendError = null,
                streamingReply = "",
            )
        }
        loadMessages(conv.id, conv.nature)
        // Models are fetched only while the list is still empty.
        if (_state.value.models.isEmpty()) loadModels()
    }

    fun startNewConversation() {
        streamJob?.cancel()
        _state.update {
            it.copy(
                currentConversationId = null,
                currentConversationTitle = "新会话",
                messages = emptyList(),
                loadingMessages = false,
                loadError = null,
                sending = false,
                sendError = null,
                streamingReply = "",
                roundSyncFailed = null,
                currentTopicId = null,
            )
        }
        if (_state.value.models.isEmpty()) loadModels()
    }

    fun setChatMode(mode: String) {
        _state.update {
            // Picking topic again while already in topic only clears the current topic and keeps
            // the mode.
            if (mode == "topic" && it.chatMode == "topic") {
                if (it.currentTopicId != null) it.copy(currentTopicId = null)
                else it
            } else {
                it.copy(chatMode = mode, currentTopicId = null)
            }
        }
    }

    private fun quickStart(convId: String, content: String, nature: String) {
        viewModelScope.launch {
            runCatching {
                session.api.request(
                    "POST",
                    "${AppConfig.v1Api}/conversation/quick-start",
                    dxJson.encodeToString(JsonObject.serializer(), buildJsonObject {
                        put("conversation_id", convId)
                        put("nature", nature)
                        // Only the first 600 characters are sent. runCatching drops any error, so
                        // a failed quick-start never reaches the state.
                        put("user_content", content.take(600))
                    }),
                )
            }
        }
    }

    private fun saveRound(convId: String?, modelId: String?, nature: String, userContent: String, assistantContent: String) {
        // Without a conversation id nothing is sent and no failure is recorded.
        if (convId.isNullOrBlank()) return
        viewModelScope.launch {
            val payload = dxJson.encodeToString(JsonObject.serializer(), buildJsonObject {
                put("conversation_id", convId)
                if (!modelId.isNullOrBlank()) put("model_id", modelId)
                put("nature", nature)
                put("user_content", userContent)
                put("assistant_content", assistantContent)
            })
            // One try per delay plus a last one; 401/403 stop at once.
            val delaysMs = longArrayOf(600, 2000)
            // attempt runs 0..2, so there are three tries; delaysMs[attempt] is read only after
            // the check below has let attempts 0 and 1 through, and it never reaches index 2.
            for (attempt in 0..delaysMs.size) {
                val res = try {
                    session.api.request("POST", "${AppConfig.v1Api}/conversation/save-round", payload)
                } catch (e: Exception) {
                    null
                }
                if (res != null && res.status in 200..299) {
                    // A failure recorded for another conversation is left in place.
                    if (_state.value.roundSyncFailed?.conversationId == convId) {
                        _state.update { it.copy(roundSyncFailed = null) }
                    }
                    return@launch
                }
                val status = res?.status ?: 0
                // A status of 0 means the request threw. Auth errors and a failure on the last try
                // record a RoundSyncFailure that holds the whole round, so retryRoundSync can
                // resend it.
                if (status == 401 || status == 403 || attempt >= delaysMs.size) {
                    val msg = if (res != null) parseError(res.body).second.ifBlank { "HTTP ${res.status}" } else "网络异常"
                    _state.update {
                        it.copy(
                            roundSyncFailed = RoundSyncFailure(
                                conversationId = convId,
                                modelId = modelId,
                                nature = nature,
                                userContent = userContent,
                                assistantContent = assistantContent,
                                errorText = msg,
                            )
                        )
                    }
                    return@launch
                }
                // Waits 600 ms after the first failure and 2000 ms after the second.
                delay(delaysMs[attempt])
            }
        }
    }

    fun retryRoundSync() {
        val s = _state.value.roundSyncFailed ?: return
        // Cleared before resending so the old error is gone while the retry runs. saveRound sets
        // it again if every try fails.
        _state.update { it.copy(roundSyncFailed = null) }
        saveRound(s.conversationId, s.modelId, s.nature, s.userContent, s.assistantContent)
    }

    fun dismissRoundSync() {
        _state.update { it.copy(roundSyncFailed = null) }
    }

    fun closeConversation() {
        streamJob?.cancel()
        _state.update {
            it.copy(
                currentConversationId = null,
                currentConversationTitle = null,
                messages = emptyList(),
                loadingMessages = false,
                loadError = null,
                sending = false,
                sendError = null,
                streamingReply = "",
                roundSyncFailed = null,
                currentTopicId = null,
            )
        }
    }

    fun clearActionError() {
        _state.update { it.copy(actionError = null) }
    }
}
