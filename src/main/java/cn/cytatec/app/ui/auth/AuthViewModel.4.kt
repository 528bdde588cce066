package cn.cytatec.app.ui.auth

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import cn.cytatec.app.core.auth.AuthSession
import cn.cytatec.app.core.config.AppConfig
import cn.cytatec.app.core.conversation.MeConsoleData
import cn.cytatec.app.core.conversation.SystemUpdateList
import cn.cytatec.app.core.conversation.UsageSummary
import cn.cytatec.app.core.conversation.UserProfile
import cn.cytatec.app.core.conversation.UserStats
import cn.cytatec.app.core.conversation.WalletState
import cn.cytatec.app.core.net.dxJson
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

class AuthViewModel(application: Application) : AndroidViewModel(application) {
    private val session = AuthSession(application)

    private val _state = MutableStateFlow(AuthUiState())
    val state: StateFlow<AuthUiState> = _state.asStateFlow()

    // Marks the me console as loading, then fetches wallet, usage, stats, profile and
    // system update data in turn and publishes the result to the screen state.
    fun loadMeConsole() {
        // Guests and signed-out users get no request, and the state is left untouched.
        if (!session.isAuthenticated || session.isGuest) return
        // Only one load runs at a time. meLoading is cleared only in the final state update, so
        // repeated calls are ignored until that update lands.
        if (_state.value.meLoading) return
        _state.update { it.copy(meLoading = true, meError = null) }
        viewModelScope.launch {
            val api = session.api
            val base = AppConfig.v1Api
            var error: String? = null
            var wallet: WalletState? = null
            var usageCredits: Double? = null
            var stats: UserStats? = null
            var profile: UserProfile? = null
            var updatesCount: Int? = null
            var latestVersion: String? = null

            // Each fetch runs in turn inside its own runCatching, so one failure does not stop the
            // others from being tried.
            runCatching {
                val resp = api.request("GET", "$base/wallet/state")
                api.requireOk(resp)
                val body = dxJson.parseToJsonElement(resp.body).jsonObject
                // Accepts both a body wrapped as {"data": {...}} and a bare object.
                val data = (body["data"] as? JsonObject) ?: body
                dxJson.decodeFromJsonElement(WalletState.serializer(), data)
            }.onSuccess { wallet = it }.onFailure { error = error ?: it.message }

            runCatching {
                val resp = api.request("GET", "$base/me/usage/summary?days=30")
                api.requireOk(resp)
                val body = dxJson.parseToJsonElement(resp.body).jsonObject
                val data = (body["data"] as? JsonObject) ?: body
                dxJson.decodeFromJsonElement(UsageSummary.serializer(), data)
            }.onSuccess { usageCredits = it.total_credits }
                .onFailure { error = error ?: it.message }

            runCatching {
                val resp = api.request("GET", "$base/user/stats")
                api.requireOk(resp)
                val body = dxJson.parseToJsonElement(resp.body).jsonObject
                val data = (body["data"] as? JsonObject) ?: body
                dxJson.decodeFromJsonElement(UserStats.serializer(), data)
            }.onSuccess { stats = it }.onFailure { error = error ?: it.message }

            runCatching {
                val resp = api.request("GET", "$base/user/profile")
                api.requireOk(resp)
                val body = dxJson.parseToJsonElement(resp.body).jsonObject
                val data = (body["data"] as? JsonObject) ?: body
                dxJson.decodeFromJsonElement(UserProfile.serializer(), data)
            }.onSuccess { profile = it }.onFailure { error = error ?: it.message }

            // A failure here is not reported; the console still shows the other data.
            runCatching {
                val resp = api.request("GET", "${AppConfig.apiBase}/system-updates")
                api.requireOk(resp)
                val body = dxJson.parseToJsonElement(resp.body).jsonObject
                val data = (body["data"] as? JsonObject) ?: body
                val list = dxJson.decodeFromJsonElement(SystemUpdateList.serializer(), data)
                list
            }.onSuccess { parsed ->
                updatesCount = parsed.updates.size
                latestVersion = parsed.updates.sortedByDescending { it.version }.firstOrNull()?.version
            }

            // The update count is left out here. An error is shown only when all four fetches
            // fail. For example, if three fail and the stats fetch succeeds, meError becomes null
            // and the partial data is shown.
            val failedAll = wallet == null && usageCredits == null && stats == null && profile == null

            // This must run before the state update below, which reads session.user to pick up the
            // new name and avatar.
            profile?.let {
                session.applyProfile(
                    it.id,
                    it.display_name ?: it.nickname,
                    it.role,
                    it.avatar,
                )
            }
            // If the session has no user, the previous displayName and avatar are kept.
            _state.update {
                it.copy(
                    meLoading = false,
                    meError = if (failedAll) (error ?: "加载失败，请稍后重试") else null,
                    meConsole = MeConsoleData(
                        wallet = wallet,
                        usageCreditsUsed = usageCredits,
                        stats = stats,
                        profile = profile,
                        updatesCount = updatesCount,
                        latestUpdateVersion = latestVersion,
                    ),
                    displayName = session.user?.displayName ?: it.displayName,
                    avatar = session.user?.avatar ?: it.avatar,
                )
            }
        }
    }
}
