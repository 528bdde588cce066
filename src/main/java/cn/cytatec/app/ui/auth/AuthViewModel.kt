package cn.cytatec.app.ui.auth

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import cn.cytatec.app.core.auth.AuthSession
import cn.cytatec.app.core.avatar.AvatarPool
import cn.cytatec.app.core.avatar.AvatarPoolResponse
import cn.cytatec.app.core.config.AppConfig
import cn.cytatec.app.core.config.AppPrefs
import cn.cytatec.app.core.config.ModelPoolStore
import cn.cytatec.app.core.conversation.UserProfile
import cn.cytatec.app.core.net.dxJson
import cn.cytatec.app.core.voice.AsrStream
import cn.cytatec.app.core.voice.TtsPlayer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

class AuthViewModel(app: Application) : AndroidViewModel(app) {

    private var asr: AsrStream? = null
    private var freeCfgCache: String? = null
    @Volatile
    private var meetingAbort = false
    private var streamJob: Job? = null

    private val session = AuthSession(app)

    /**
     * Must stay below the session property: snapshot() reads session, and Kotlin initialises
     * properties in declaration order.
     */
    private val _state = MutableStateFlow(snapshot())
    val state: StateFlow<AuthUiState> = _state.asStateFlow()

    @Volatile
    private var voiceBase = ""
    @Volatile
    private var voiceCommitted = ""

    private val tts by lazy {
        TtsPlayer(getApplication<Application>().cacheDir) { session.token ?: "" }
    }

    private val meetingModelLocks = HashMap<String, Mutex>()

    init {
        viewModelScope.launch {
            // Both loads run in order in one coroutine, so the remote pool always lands after the
            // built-in one is set.
            loadBuiltinAvatarPool()
            loadAvatarPool()
        }
        if (session.isAuthenticated() && !session.isGuest()) {
            viewModelScope.launch {
                refreshUserProfile()
            }
        }
    }

    /** 由会话与本地偏好构建初始 UI 状态。 */
    private fun snapshot(): AuthUiState {
        val app = getApplication<Application>()
        return AuthUiState(
            authenticated = session.isAuthenticated(),
            kickedMessage = session.kickedMessage,
            displayName = session.user?.displayName ?: "",
            avatar = session.user?.avatar ?: "",
            modelIds = ModelPoolStore.modelIds(app),
            wgIds = ModelPoolStore.wgIds(app),
            guest = session.isGuest(),
            themeId = AppPrefs.themeId(app),
        )
    }

    private suspend fun loadAvatarPool() {
        val body = runCatching {
            val api = session.api
            val res = api.request("GET", "/avatar-pool")
            api.requireOk(res)
            val env = dxJson.parseToJsonElement(res.body).jsonObject
            // The response may wrap the payload in a "data" object or return it bare, so the whole
            // object is the fallback.
            val data = (env["data"] as? JsonObject) ?: env
            dxJson.decodeFromJsonElement(AvatarPoolResponse.serializer(), data)
        }.getOrNull()
        // 加载失败就静默——内置本地池仍可用。
        body?.let { AvatarPool.setRows(it.pool) }
    }

    private suspend fun loadBuiltinAvatarPool() {
        withContext(Dispatchers.IO) {
            // A missing or malformed asset is swallowed. The read runs on the IO dispatcher
            // because opening the asset blocks.
            runCatching {
                val text = getApplication<Application>().assets.open("avatar_pool.json")
                    .bufferedReader(Charsets.UTF_8).use { it.readText() }
                val map = dxJson.decodeFromString(
                    MapSerializer(String.serializer(), String.serializer()),
                    text,
                )
                AvatarPool.setBuiltin(map)
            }
        }
    }

    private suspend fun refreshUserProfile() {
        if (!session.isAuthenticated() || session.isGuest()) return
        val profile = runCatching {
            val api = session.api
            val res = api.request("GET", "${AppConfig.v1Api}/user/profile")
            api.requireOk(res)
            val env = dxJson.parseToJsonElement(res.body).jsonObject
            val data = (env["data"] as? JsonObject) ?: env
            dxJson.decodeFromJsonElement(UserProfile.serializer(), data)
        }.getOrNull() ?: return
        session.applyProfile(
            userId = profile.id,
            displayName = profile.display_name ?: profile.nickname,
            role = profile.role,
            avatar = profile.avatar,
        )
        // If the session has no user, the current UI values are kept rather than blanked.
        _state.update {
            it.copy(
                displayName = session.user?.displayName ?: it.displayName,
                avatar = session.user?.avatar ?: it.avatar,
            )
        }
    }

    fun setMeetingOpen(open: Boolean) {
        _state.update { it.copy(meetingOpen = open) }
        // Workgroups load only when opening with an empty list, so reopening reuses the list
        // already loaded.
        if (open && _state.value.meetingWorkgroups.isEmpty()) loadWorkgroups()
    }

    fun toggleMeetingPanel() = setMeetingOpen(!_state.value.meetingOpen)

}
