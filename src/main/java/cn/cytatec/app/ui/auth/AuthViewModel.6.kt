package cn.cytatec.app.ui.auth

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import cn.cytatec.app.core.auth.AuthOutcome
import cn.cytatec.app.core.auth.AuthSession
import cn.cytatec.app.core.config.AppConfig
import cn.cytatec.app.core.conversation.ConversationListResponse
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

class AuthViewModel(application: Application) : AndroidViewModel(application) {
    private val session = AuthSession(application)

    private val _state = MutableStateFlow(
        AuthUiState(
            config = AppConfig,
            isAuthenticated = session.isAuthenticated,
            username = session.username,
            email = session.email
        )
    )
    val state: StateFlow<AuthUiState> = _state.asStateFlow()

    fun registerPhone(
        phone: String,
        code: String,
        username: String,
        password: String,
        inviteCode: String,
        avatar: String?,
        onDone: (Boolean) -> Unit
    ) {
        viewModelScope.launch {
            _state.value = _state.value.copy(isLoading = true, error = null)
            // Password is passed untrimmed, so leading or trailing spaces in it stay part of the
            // credential.
            when (val result = session.registerPhone(phone.trim(), code.trim(), username.trim(), password, inviteCode, avatar)) {
                is AuthOutcome.Success -> {
                    // Registration success alone does not mean signed in; the profile, model and
                    // conversation loads and a true onDone happen only when the rebuilt state
                    // reports authenticated.
                    val s = snapshot()
                    _state.value = s.copy(isLoading = false, error = null)
                    if (s.isAuthenticated) {
                        refreshUserProfile()
                        loadModels()
                        loadConversations()
                    }
                    onDone(s.isAuthenticated)
                }
                is AuthOutcome.Failure -> {
                    _state.value = _state.value.copy(isLoading = false, error = result.message)
                }
            }
        }
    }

    fun logout() {
        viewModelScope.launch {
            session.logout()
            _state.value = snapshot()
        }
    }

    fun submitFeedback(content: String, onDone: (String?) -> Unit) {
        val text = content.trim()
        // Blank or whitespace-only feedback is rejected without a request; onDone gets the
        // message.
        if (text.isEmpty()) {
            onDone("请填写反馈内容")
            return
        }
        viewModelScope.launch {
            try {
                val dx = dxJson
                val body = dx.encodeToString(
                    JsonObject.serializer(),
                    buildJsonObject { put("content", text) }
                )
                val client = session.api
                val resp = client.request("POST", "${AppConfig.v1Api}/feedback/threads", body)
                client.requireOk(resp)
                val data = dx.parseToJsonElement(resp.body).jsonObject
                // The payload may be wrapped in a "data" object.
                val payload = (data["data"] as? JsonObject) ?: data
                dx.decodeFromJsonElement(JsonObject.serializer(), payload)
                onDone(null)
            } catch (e: ApiException) {
                onDone(e.message ?: "提交失败")
            } catch (e: Exception) {
                onDone("提交失败：${e.message ?: "网络异常"}")
            }
        }
    }

    fun clearError() {
        _state.value = _state.value.copy(error = null)
    }

    fun loadConversations() {
        // Signed out: nothing is requested and the loading flag is left untouched.
        if (!session.isAuthenticated) return
        viewModelScope.launch {
            // update applies each change to the latest state atomically, so overlapping launches
            // don't drop each other's fields.
            _state.update { it.copy(conversationsLoading = true, conversationsError = null) }
            try {
                val client = session.api
                val resp = client.request("GET", "${AppConfig.v1Api}/conversation/list")
                client.requireOk(resp)
                val root = dxJson.parseToJsonElement(resp.body).jsonObject
                // The payload may be wrapped in a "data" object.
                val payload = (root["data"] as? JsonObject) ?: root
                val response = dxJson.decodeFromJsonElement(ConversationListResponse.serializer(), payload)
                _state.update { it.copy(conversations = response.conversations, conversationsLoading = false) }
            } catch (e: ApiException) {
                // On failure the previously loaded conversations stay in place; only the loading
                // flag and error change.
                _state.update { it.copy(conversationsLoading = false, conversationsError = e.message) }
            } catch (e: Exception) {
                _state.update {
                    it.copy(conversationsLoading = false, conversationsError = "加载失败：${e.message ?: "网络异常"}")
                }
            }
        }
    }

}
