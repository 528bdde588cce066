/*
 * Keeps one immutable AuthUiState in a MutableStateFlow and turns every screen action into a copy
 * of it, covering guest and account sign-in, model and workgroup catalogues, chat sending with
 * attachments and voice, multi-speaker meetings, cloud workspace browsing and memory tabs. Most
 * actions launch a coroutine in viewModelScope, call session.api, decode the JSON reply and
 * publish the result. When a reply has a "data" object, that object is decoded; otherwise the
 * whole body is. A chat send and a meeting run share streamJob and the streaming fields, so
 * starting, stopping or switching one cancels whichever is running. Expected order: boot before
 * the list loads, a model or workgroup selected before an account user sends, startMeeting before
 * runMeeting.
 */
package cn.cytatec.app.ui.auth

import android.app.Application
import android.content.ContentResolver
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import cn.cytatec.app.core.auth.AuthOutcome
import cn.cytatec.app.core.auth.AuthSession
import cn.cytatec.app.core.auth.GuestWorkgroup
import cn.cytatec.app.core.avatar.AvatarPool
import cn.cytatec.app.core.avatar.AvatarPoolResponse
import cn.cytatec.app.core.config.AppConfig
import cn.cytatec.app.core.config.AppPrefs
import cn.cytatec.app.core.config.ModelPoolStore
import cn.cytatec.app.core.conversation.ConversationListResponse
import cn.cytatec.app.core.conversation.ConversationMessage
import cn.cytatec.app.core.conversation.ConversationSummary
import cn.cytatec.app.core.conversation.CustomModelListResponse
import cn.cytatec.app.core.conversation.MeConsoleData
import cn.cytatec.app.core.conversation.MessageListResponse
import cn.cytatec.app.core.conversation.ModelConfigRef
import cn.cytatec.app.core.conversation.ModelItem
import cn.cytatec.app.core.conversation.ModelListResponse
import cn.cytatec.app.core.conversation.OkResponse
import cn.cytatec.app.core.conversation.SystemUpdateList
import cn.cytatec.app.core.conversation.UsageSummary
import cn.cytatec.app.core.conversation.UserProfile
import cn.cytatec.app.core.conversation.UserStats
import cn.cytatec.app.core.conversation.WalletState
import cn.cytatec.app.core.conversation.collapseDuplicateModelRows
import cn.cytatec.app.core.file.CloudWsInit
import cn.cytatec.app.core.file.CloudWsItem
import cn.cytatec.app.core.file.CloudWsList
import cn.cytatec.app.core.file.CloudWsRead
import cn.cytatec.app.core.file.FileExtract
import cn.cytatec.app.core.file.FilePreview
import cn.cytatec.app.core.meeting.ActiveSpeaker
import cn.cytatec.app.core.meeting.HOST_LABEL
import cn.cytatec.app.core.meeting.MeetingMessage
import cn.cytatec.app.core.meeting.MeetingRoleItem
import cn.cytatec.app.core.meeting.WorkgroupListResponse
import cn.cytatec.app.core.meeting.buildLockedQueue
import cn.cytatec.app.core.meeting.buildMeetingApiMessages
import cn.cytatec.app.core.meeting.buildMeetingWgOptions
import cn.cytatec.app.core.meeting.createMeetingAssistantPlaceholder
import cn.cytatec.app.core.meeting.createMeetingSeparator
import cn.cytatec.app.core.meeting.createMeetingUserMessage
import cn.cytatec.app.core.meeting.generateMeetingFolderName
import cn.cytatec.app.core.meeting.isMeetingActive
import cn.cytatec.app.core.meeting.maxOneRoles
import cn.cytatec.app.core.memory.MemoryMessagesResponse
import cn.cytatec.app.core.memory.MemoryRecordsResponse
import cn.cytatec.app.core.memory.MemoryTabSpec
import cn.cytatec.app.core.memory.MemoryTaxonomyResponse
import cn.cytatec.app.core.memory.TeamMemory
import cn.cytatec.app.core.memory.groupMessagesIntoItems
import cn.cytatec.app.core.net.ApiException
import cn.cytatec.app.core.net.dxJson
import cn.cytatec.app.core.net.parseError
import cn.cytatec.app.core.voice.AsrStream
import cn.cytatec.app.core.voice.TtsPlayer
import cn.cytatec.app.core.voice.cleanForSpeech
import cn.cytatec.app.ui.theme.DesignTokens
import java.io.ByteArrayOutputStream
import java.net.URLEncoder
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

class AuthViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * Holds the free workgroup's resolved model config id once freeCfgId finds one. Only a
     * non-blank id is stored, so after a failed lookup the next call tries both requests again.
     */
    private var freeCfgCache: String? = null
    @Volatile
    private var meetingAbort = false
    /**
     * The single job for the current chat send or meeting run. Each new send or meeting overwrites
     * it. Opening, starting or closing a conversation, stopStreaming and the meeting stop calls
     * all cancel whichever job it holds at that moment.
     */
    private var streamJob: Job? = null

    internal val session = AuthSession(app)

    /**
     * Seeded from snapshot() during construction, so persisted pool ids, theme and sign-in flags
     * are on screen before any request. It is internal so other code in the module that is handed
     * this view model can write to it.
     */
    internal val _state = MutableStateFlow(snapshot())
    val state: StateFlow<AuthUiState> = _state.asStateFlow()

    // 语音合成播放器：语音发送的回答以流式方式播放。
    internal val tts by lazy {
        // Built on first access rather than with the view model. The player gets the app cache
        // directory and a token source wrapping this view model.
        TtsPlayer(getApplication<Application>().cacheDir, CurrentAccessToken(this))
    }

    /**
     * One Mutex per model key, created on demand in sendSpeakerMessage and kept for the view
     * model's lifetime. Two meeting speakers bound to the same model therefore stream one after
     * the other, never at the same time.
     */
    private val meetingModelLocks = HashMap<String, Mutex>()

    init {
        // A kicked or expired session signs out inside AuthSession; the screen follows it.
        session.onSignedOut = { _state.value = snapshot() }
        // Both pool loads run in one coroutine in this order. The bundled assets pool is set
        // before the remote pool request starts, so the remote rows are applied on top of a filled
        // local pool.
        viewModelScope.launch {
            loadBuiltinAvatarPool()
            loadAvatarPool()
        }
        // A profile refresh is worth doing only for a real account. Guests and signed-out users
        // keep the name and avatar snapshot gave them.
        if (session.isAuthenticated && !session.isGuest) {
            viewModelScope.launch {
                refreshUserProfile()
            }
        }
    }

    /** 由会话与本地偏好构建初始 UI 状态。 */
    private fun snapshot(): AuthUiState {
        // Every AuthUiState field not passed here takes its constructor default. So each place
        // that assigns snapshot() wholesale (the sign-out callback, login, registerPhone, logout)
        // also resets conversations, models, meeting and other screen state.
        val app = getApplication<Application>()
        return AuthUiState(
            isAuthenticated = session.isAuthenticated,
            guestError = session.kickedMessage,
            displayName = session.user?.displayName ?: "",
            avatar = session.user?.avatar ?: "",
            poolModels = ModelPoolStore.modelIds(app),
            poolWorkgroups = ModelPoolStore.wgIds(app),
            isGuest = session.isGuest,
            themeId = AppPrefs.themeId(app),
        )
    }

    /**
     * requireOk is expected to throw on a bad status, and runCatching turns that into null, as it
     * does for network and decode errors. Only a fully decoded reply replaces the avatar rows.
     */
    private suspend fun loadAvatarPool() {
        val body = runCatching {
            val api = session.api
            val res = api.request("GET", "/avatar-pool")
            api.requireOk(res)
            val env = dxJson.parseToJsonElement(res.body).jsonObject
            // This unwrapping is repeated for every request in the file. If the envelope has a
            // "data" object, that object is decoded; otherwise the whole body is decoded.
            val data = (env["data"] as? JsonObject) ?: env
            dxJson.decodeFromJsonElement(AvatarPoolResponse.serializer(), data)
        }.getOrNull()
        // 加载失败就静默——内置本地池仍可用。
        body?.let { AvatarPool.setRows(it.pool) }
    }

    private suspend fun loadBuiltinAvatarPool() {
        // The asset read and JSON decode run on the IO dispatcher. A missing asset or malformed
        // map is swallowed, and the builtin pool is then left as it was.
        withContext(Dispatchers.IO) {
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
        // This guard repeats the init check because login and registerPhone also call the method,
        // right after the session changes.
        if (!session.isAuthenticated || session.isGuest) return
        val profile = runCatching {
            val api = session.api
            val res = api.request("GET", "${AppConfig.v1Api}/user/profile")
            api.requireOk(res)
            val env = dxJson.parseToJsonElement(res.body).jsonObject
            val data = (env["data"] as? JsonObject) ?: env
            dxJson.decodeFromJsonElement(UserProfile.serializer(), data)
        }.getOrNull() ?: return
        session.applyProfile(
            id = profile.id,
            displayName = profile.display_name ?: profile.nickname,
            role = profile.role,
            avatar = profile.avatar,
        )
        // If session.user is still null after applying the profile, the previous name and avatar
        // on screen are kept.
        _state.update {
            it.copy(
                displayName = session.user?.displayName ?: it.displayName,
                avatar = session.user?.avatar ?: it.avatar,
            )
        }
    }

    fun setMeetingOpen(open: Boolean) {
        _state.update { it.copy(meetingOpen = open) }
        // Workgroups are fetched the first time the panel opens with an empty list. loadWorkgroups
        // adds its own checks against signed-out users and a load already in flight.
        if (open && _state.value.meetingWorkgroups.isEmpty()) loadWorkgroups()
    }

    fun toggleMeetingPanel() = setMeetingOpen(!_state.value.meetingOpen)

    // ── Meeting role / speaker management ──

    fun toggleMeetingRoleItem(role: String, item: MeetingRoleItem) {
        // There are three cases. If the item is already assigned, it is removed, and the role key
        // is dropped once its list is empty. For a maxOneRoles role that already has an item, the
        // new item replaces it. Otherwise the item is appended unless the role already holds an
        // item with the same non-blank modelId. Example: a single-slot role holding A, toggled
        // with B, ends up with [B].
        _state.update { s ->
            val items = s.meetingConfigs[role] ?: emptyList()
            val configs = s.meetingConfigs.toMutableMap()
            if (items.any { it.id == item.id }) {
                val filtered = items.filter { it.id != item.id }
                if (filtered.isEmpty()) configs.remove(role) else configs[role] = filtered
            } else if (role in maxOneRoles && items.isNotEmpty()) {
                configs[role] = listOf(item)
            } else if (items.none { it.modelId == item.modelId && item.modelId.isNotBlank() }) {
                // Skip adding a second item bound to the same model
                configs[role] = items + item
            }
            // After any change, queued speakers whose roleItemId no longer appears under their
            // role are pruned. This keeps the queue from pointing at removed items.
            val queue = s.speakerQueue.filter { qi ->
                configs[qi.role]?.any { it.id == qi.roleItemId } == true
            }
            s.copy(meetingConfigs = configs, speakerQueue = queue)
        }
    }

    private fun removeMeetingItem(roleName: String, itemId: String) {
        // Removes one item from one role, dropping the role key when it empties. Only queue
        // entries that match both the role and the item id are removed, so the same item id queued
        // under another role stays.
        _state.update { s ->
            var configs = s.meetingConfigs
            var queue = s.speakerQueue
            val currentItems = configs[roleName] ?: emptyList()
            val filtered = currentItems.filter { it.id != itemId }
            configs = configs.toMutableMap().apply {
                if (filtered.isEmpty()) remove(roleName) else put(roleName, filtered)
            }
            queue = queue.filter { !(it.roleItemId == itemId && it.role == roleName) }
            s.copy(meetingConfigs = configs, speakerQueue = queue)
        }
    }

    fun toggleSpeakerInQueue(sp: ActiveSpeaker) {
        // Queue identity is the slotId. A new speaker is appended at the end, and toggling the
        // same slot twice leaves the queue as it was.
        _state.update { s ->
            val exists = s.speakerQueue.any { it.slotId == sp.slotId }
            val queue = if (exists) s.speakerQueue.filter { it.slotId != sp.slotId }
                       else s.speakerQueue + sp
            s.copy(speakerQueue = queue)
        }
    }

    fun removeSpeakerFromQueue(slotId: String) {
        _state.update { s ->
            s.copy(speakerQueue = s.speakerQueue.filter { it.slotId != slotId })
        }
    }

    fun clearSpeakerQueue() {
        _state.update { it.copy(speakerQueue = emptyList()) }
    }

    fun setMeetingRounds(n: Int) {
        // Rounds are clamped to 1..5. For example, 0 becomes 1 and 9 becomes 5.
        _state.update { it.copy(meetingRounds = n.coerceIn(1, 5)) }
    }

    fun startMeeting() {
        val s0 = _state.value
        // The first check rejects configs that isMeetingActive reports as inactive. The second
        // requires at least one item under HOST_LABEL.
        if (!isMeetingActive(s0.meetingConfigs)) {
            _state.update { it.copy(meetingError = "请先为至少一个角色分配模型") }
            return
        }
        // Check host exists
        val hostItems = s0.meetingConfigs[HOST_LABEL] ?: emptyList()
        if (hostItems.isEmpty()) {
            _state.update { it.copy(meetingError = "会议缺少主持人（执笔），请先为主持人分配模型再开始") }
            return
        }
        // Reuse the current folder and round when continuing an active meeting
        val folder = if (s0.meetingActive) s0.meetingFolder.ifBlank { generateMeetingFolderName() }
                     else generateMeetingFolderName()
        // A fresh meeting starts at round 1 in a new folder. A meeting that is still active keeps
        // its round counter so numbering carries on.
        val round = if (s0.meetingActive) s0.meetingRound else 1
        _state.update {
            it.copy(
                meetingActive = true,
                meetingFolder = folder,
                meetingRound = round,
                meetingError = null
            )
        }
    }

    /** 停止正在进行的多角色推演队列，保留会话（文件夹与轮次不变）。 */
    fun stopMeetingQueue() {
        // The flag stops the round and speaker loops in runMeeting at their next check, and cancel
        // ends the speaker that is streaming now. meetingActive, folder and round are left as they
        // are, so runMeeting can be called again in the same session.
        meetingAbort = true
        streamJob?.cancel()
        _state.update {
            it.copy(
                isStreaming = false,
                activeSpeaker = null,
                meetingRunning = false,
            )
        }
    }

    fun endMeeting() {
        // Unlike stopMeetingQueue, this also marks the meeting inactive and clears the folder,
        // round counter and speaker queue. meetingConfigs and meetingMessages are kept.
        meetingAbort = true
        streamJob?.cancel()
        _state.update {
            it.copy(
                isStreaming = false,
                meetingRunning = false,
                meetingActive = false,
                activeSpeaker = null,
                meetingFolder = "",
                meetingRound = 1,
                speakerQueue = emptyList()
            )
        }
    }

    /** If not signed in, provisions a guest token (one retry); then loads models and conversations. */
    fun boot() {
        if (!session.isAuthenticated) {
            // guestBusy guards against launching a second provisioning while one is pending, for
            // example from repeated boot calls.
            if (_state.value.guestBusy) return
            _state.update { it.copy(guestBusy = true, guestError = null) }
            viewModelScope.launch {
                // A second ensureGuestToken call is made only when the first returns null. If the
                // second also returns null, the screen stays signed out with the session's kicked
                // message.
                val tok = session.ensureGuestToken() ?: session.ensureGuestToken()
                _state.update {
                    it.copy(
                        isAuthenticated = tok != null,
                        isGuest = tok != null,
                        guestBusy = false,
                        // Only a guest we tried (and failed) to provision surfaces
                        // a kicked notice; never the signed-in case.
                        guestError = if (tok == null) session.kickedMessage else null,
                    )
                }
                // Lists are loaded only after a guest token exists. Both loaders return straight
                // away for an unauthenticated session.
                if (tok != null) {
                    loadModels()
                    loadConversations()
                }
            }
            return
        }
        // For a session that is already signed in, each list is fetched only when the screen state
        // holds none yet. A boot after the data is present causes no requests.
        if (_state.value.models.isEmpty()) loadModels()
        if (_state.value.conversations.isEmpty()) loadConversations()
    }

    fun openThemeSheet() {
        _state.update { it.copy(themeSheetOpen = true) }
    }

    fun closeThemeSheet() {
        _state.update { it.copy(themeSheetOpen = false) }
    }

    /**
     * Persist and apply a chosen theme. No-op for an unknown id.
     */
    fun setTheme(themeId: String) {
        if (!DesignTokens.byId.containsKey(themeId)) return
        // The id is persisted before the state changes, so snapshot() on a later launch or
        // sign-out reads the same theme.
        AppPrefs.setThemeId(getApplication(), themeId)
        _state.update { it.copy(themeId = themeId) }
    }

    fun setShowLogin(show: Boolean) {
        _state.update { it.copy(showLogin = show) }
    }

    /** Open the account console (re-fetches every time it opens); signed-in non-guest users only. */
    fun openMe() {
        // Guests and signed-out users get neither the sheet nor the requests.
        if (!session.isAuthenticated || session.isGuest) return
        _state.update { it.copy(meOpen = true) }
        loadMeConsole()
    }

    fun closeMe() {
        _state.update { it.copy(meOpen = false) }
    }

    // Marks the me console as loading, then fetches wallet, usage, stats, profile and
    // system update data in turn and publishes the result to the screen state.
    fun loadMeConsole() {
        if (!session.isAuthenticated || session.isGuest) return
        // meLoading blocks overlapping loads. openMe calls this each time the console opens.
        if (_state.value.meLoading) return
        _state.update { it.copy(meLoading = true, meError = null) }
        viewModelScope.launch {
            val api = session.api
            val base = AppConfig.v1Api
            // error keeps only the message of the first failed request among the four main ones,
            // through error ?: it.message.
            var error: String? = null
            var wallet: WalletState? = null
            var usageCredits: Double? = null
            var stats: UserStats? = null
            var profile: UserProfile? = null
            var updatesCount: Int? = null
            var latestVersion: String? = null

            // The five requests run one after another in this coroutine. Each is wrapped on its
            // own, so one failure does not stop the rest.
            runCatching {
                val resp = api.request("GET", "$base/wallet/state")
                api.requireOk(resp)
                val body = dxJson.parseToJsonElement(resp.body).jsonObject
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
                dxJson.decodeFromJsonElement(SystemUpdateList.serializer(), data)
            }.onSuccess { parsed ->
                updatesCount = parsed.updates.size
                // The updates are sorted with ReleaseDateDescending and the first entry's version
                // is kept. An empty list gives a count of 0 and a null version.
                latestVersion = parsed.updates.sortedWith(ReleaseDateDescending()).firstOrNull()?.version
            }

            // The updates request is left out of this test. Example: the wallet fails but the
            // profile loads, so meError is null and the console shows the partial data. Only when
            // all four fail is the first error (or the fallback text) shown.
            val failedAll = wallet == null && usageCredits == null && stats == null && profile == null

            // Applying the fetched profile to the session keeps the header name and avatar in step
            // with the console.
            profile?.let {
                session.applyProfile(
                    it.id,
                    it.display_name ?: it.nickname,
                    it.role,
                    it.avatar,
                )
            }
            _state.update {
                it.copy(
                    meLoading = false,
                    meError = if (failedAll) (error ?: "加载失败，请稍后重试") else null,
                    meData = MeConsoleData(
                        wallet = wallet,
                        credits30 = usageCredits,
                        stats = stats,
                        profile = profile,
                        updateCount = updatesCount,
                        latestVersion = latestVersion,
                    ),
                    displayName = session.user?.displayName ?: it.displayName,
                    avatar = session.user?.avatar ?: it.avatar,
                )
            }
        }
    }

    // The auth actions: they update the screen state and run sign-in, registration, invite
    // code checks and code sending in coroutines.

    fun setGuestWorkgroup(wg: GuestWorkgroup) {
        _state.update { it.copy(guestWorkgroup = wg) }
    }

    fun login(account: String, password: String) {
        // Blank input is rejected before any coroutine starts, and the previous busy flag is left
        // untouched.
        if (account.isBlank() || password.isBlank()) {
            _state.value = _state.value.copy(error = "请输入用户名和密码")
            return
        }
        viewModelScope.launch {
            _state.value = _state.value.copy(busy = true, error = null)
            // The account is trimmed but the password is sent exactly as typed.
            when (val r = session.login(account.trim(), password)) {
                is AuthOutcome.Success -> {
                    // The state is rebuilt from the fresh session, which drops guest-era lists.
                    // refreshUserProfile suspends and finishes first; loadModels and
                    // loadConversations then launch their own coroutines.
                    _state.value = snapshot().copy(busy = false, error = null)
                    refreshUserProfile()
                    loadModels()
                    loadConversations()
                }
                is AuthOutcome.Failure -> {
                    _state.value = _state.value.copy(busy = false, error = r.message)
                }
            }
        }
    }

    fun register(email: String, password: String, displayName: String) {
        viewModelScope.launch {
            _state.value = _state.value.copy(busy = true, error = null)
            val r = session.register(email.trim(), password, displayName)
            // _state.value is read again after the suspension, so changes made while the request
            // ran are kept. On success only busy and error are cleared; unlike login, no snapshot
            // or list loads follow.
            _state.value = when (r) {
                is AuthOutcome.Success -> {
                    _state.value.copy(busy = false, error = null)
                }
                is AuthOutcome.Failure -> {
                    _state.value.copy(busy = false, error = r.message)
                }
            }
        }
    }

    fun checkInviteCode(inviteCode: String, onValid: () -> Unit) {
        viewModelScope.launch {
            _state.value = _state.value.copy(busy = true, error = null)
            // The code is trimmed before checking. onValid runs only on success, after busy is
            // cleared, on the viewModelScope main dispatcher.
            when (val r = session.checkInviteCode(inviteCode.trim())) {
                is AuthOutcome.Success -> {
                    _state.value = _state.value.copy(busy = false, error = null)
                    onValid()
                }
                is AuthOutcome.Failure -> {
                    _state.value = _state.value.copy(busy = false, error = r.message)
                }
            }
        }
    }

    fun sendRegisterCode(phone: String, onSent: () -> Unit) {
        viewModelScope.launch {
            _state.value = _state.value.copy(busy = true, error = null)
            // The phone number is trimmed. onSent is called only on success, so the screen can
            // advance only when the code was actually requested.
            when (val r = session.sendRegisterCode(phone.trim())) {
                is AuthOutcome.Success -> {
                    _state.value = _state.value.copy(busy = false, error = null)
                    onSent()
                }
                is AuthOutcome.Failure -> {
                    _state.value = _state.value.copy(busy = false, error = r.message)
                }
            }
        }
    }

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
            _state.value = _state.value.copy(busy = true, error = null)
            // Phone, code and username are trimmed; the password, invite code and avatar are
            // passed as given.
            when (val result = session.registerPhone(phone.trim(), code.trim(), username.trim(), password, inviteCode, avatar)) {
                is AuthOutcome.Success -> {
                    val s = snapshot()
                    _state.value = s.copy(busy = false, error = null)
                    // Lists are loaded only if the session is now signed in. onDone tells the
                    // caller whether that happened. On failure onDone is not called and only the
                    // error is shown.
                    if (s.isAuthenticated) {
                        refreshUserProfile()
                        loadModels()
                        loadConversations()
                    }
                    onDone(s.isAuthenticated)
                }
                is AuthOutcome.Failure -> {
                    _state.value = _state.value.copy(busy = false, error = result.message)
                }
            }
        }
    }

    fun logout() {
        viewModelScope.launch {
            session.logout()
            // Rebuilding from snapshot clears all account data from the screen before boot runs.
            // boot then reads whatever sign-in state session.logout left.
            _state.value = snapshot()
            // 回到游客起点。
            boot()
        }
    }

    fun submitFeedback(content: String, onDone: (String?) -> Unit) {
        val text = content.trim()
        // Empty feedback is rejected synchronously through the callback, without a request. onDone
        // receives null on success and a message otherwise.
        if (text.isEmpty()) {
            onDone("请填写反馈内容")
            return
        }
        viewModelScope.launch {
            try {
                val body = dxJson.encodeToString(
                    JsonObject.serializer(),
                    buildJsonObject { put("content", text) }
                )
                val client = session.api
                val resp = client.request("POST", "${AppConfig.v1Api}/feedback/threads", body)
                client.requireOk(resp)
                val data = dxJson.parseToJsonElement(resp.body).jsonObject
                // The payload may be wrapped in a "data" object.
                val payload = (data["data"] as? JsonObject) ?: data
                dxJson.decodeFromJsonElement(JsonObject.serializer(), payload)
                onDone(null)
            } catch (e: ApiException) {
                // An ApiException message is shown as is. Any other exception is prefixed with a
                // generic failure text and falls back to a network message when it has none.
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
        // There is no in-flight guard, so each call launches its own request. The last reply to
        // arrive decides the list.
        if (!session.isAuthenticated) return
        viewModelScope.launch {
            _state.update { it.copy(loadingConversations = true, conversationsError = null) }
            try {
                val client = session.api
                val resp = client.request("GET", "${AppConfig.v1Api}/conversation/list")
                client.requireOk(resp)
                val root = dxJson.parseToJsonElement(resp.body).jsonObject
                // The payload may be wrapped in a "data" object.
                val payload = (root["data"] as? JsonObject) ?: root
                val response = dxJson.decodeFromJsonElement(ConversationListResponse.serializer(), payload)
                _state.update { it.copy(conversations = response.conversations, loadingConversations = false) }
            } catch (e: ApiException) {
                _state.update { it.copy(loadingConversations = false, conversationsError = e.message) }
            } catch (e: Exception) {
                _state.update {
                    it.copy(loadingConversations = false, conversationsError = "加载失败：${e.message ?: "网络异常"}")
                }
            }
        }
    }

    fun openConversation(conv: ConversationSummary) {
        // Cancelling first stops any stream from writing into the conversation being replaced.
        // Messages are cleared so the old thread does not flash while the new one loads.
        streamJob?.cancel()
        _state.update {
            it.copy(
                openConversationId = conv.id,
                openConversationTitle = conv.title?.ifBlank { null } ?: "未命名会话",
                messages = emptyList(),
                loadingMessages = true,
                messagesError = null,
                isStreaming = false,
                sendError = null,
                streamingText = "",
            )
        }
        // The nature is passed on, so a topic conversation is reopened in topic mode under a fresh
        // id (see loadMessages).
        loadMessages(conv.id, conv.nature)
        if (_state.value.models.isEmpty()) loadModels()
    }

    fun startNewConversation() {
        // openConversationId is set to null, so the next send creates a UUID, treats it as a new
        // conversation and fires quickStart.
        streamJob?.cancel()
        _state.update {
            it.copy(
                openConversationId = null,
                openConversationTitle = "新会话",
                messages = emptyList(),
                loadingMessages = false,
                messagesError = null,
                isStreaming = false,
                sendError = null,
                streamingText = "",
                roundSyncFailed = null,
                currentTopicId = null,
            )
        }
        if (_state.value.models.isEmpty()) loadModels()
    }

    fun setChatMode(mode: String) {
        _state.update {
            // Choosing topic while already in topic mode only clears currentTopicId, so the next
            // send opens a fresh topic. Any other choice switches the mode and also clears the
            // topic. Example: chat to topic sets chatMode to topic with no topic selected.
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
            // Fire-and-forget: the reply and any exception are ignored, and only the first 600
            // characters of the user text are sent.
            runCatching {
                session.api.request(
                    "POST",
                    "${AppConfig.v1Api}/conversation/quick-start",
                    dxJson.encodeToString(JsonObject.serializer(), buildJsonObject {
                        put("conversation_id", convId)
                        put("nature", nature)
                        put("user_content", content.take(600))
                    }),
                )
            }
        }
    }

    internal fun saveRound(convId: String?, modelId: String?, nature: String, userContent: String, assistantContent: String) {
        // Rounds are not saved without a conversation id.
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
            // The schedule is: attempt 0 at once, a 600ms wait, attempt 1, a 2000ms wait, then
            // attempt 2, which is the last. That is three tries in total. 401 or 403 ends the loop
            // after the try that returned it.
            for (attempt in 0..delaysMs.size) {
                val res = try {
                    session.api.request("POST", "${AppConfig.v1Api}/conversation/save-round", payload)
                } catch (e: Exception) {
                    null
                }
                if (res != null && res.status in 200..299) {
                    // A success clears the failure banner only if the banner belongs to this
                    // conversation, so a pending failure for another conversation stays visible.
                    if (_state.value.roundSyncFailed?.conversationId == convId) {
                        _state.update { it.copy(roundSyncFailed = null) }
                    }
                    return@launch
                }
                // A thrown request is treated as status 0. It is therefore retried like a server
                // error, never stopped like 401 or 403.
                val status = res?.status ?: 0
                if (status == 401 || status == 403 || attempt >= delaysMs.size) {
                    // The message comes from the parsed error body. When that is blank, "HTTP
                    // <status>" is used; when no reply arrived at all, a network message is used.
                    val msg = if (res != null) parseError(res.body).second.ifBlank { "HTTP ${res.status}" } else "网络异常"
                    _state.update {
                        it.copy(
                            roundSyncFailed = RoundSyncFailure(
                                conversationId = convId,
                                modelId = modelId,
                                nature = nature,
                                userContent = userContent,
                                assistantContent = assistantContent,
                                message = msg,
                            )
                        )
                    }
                    return@launch
                }
                delay(delaysMs[attempt])
            }
        }
    }

    fun retryRoundSync() {
        val s = _state.value.roundSyncFailed ?: return
        // The banner is cleared before saving again, and saveRound runs the full three-try
        // schedule with the stored round data.
        _state.update { it.copy(roundSyncFailed = null) }
        saveRound(s.conversationId, s.modelId, s.nature, s.userContent, s.assistantContent)
    }

    fun dismissRoundSync() {
        _state.update { it.copy(roundSyncFailed = null) }
    }

    fun closeConversation() {
        // Same reset as startNewConversation except the title becomes null, which the screen can
        // use to tell the conversation view is closed.
        streamJob?.cancel()
        _state.update {
            it.copy(
                openConversationId = null,
                openConversationTitle = null,
                messages = emptyList(),
                loadingMessages = false,
                messagesError = null,
                isStreaming = false,
                sendError = null,
                streamingText = "",
                roundSyncFailed = null,
                currentTopicId = null,
            )
        }
    }

    fun clearActionError() {
        _state.update { it.copy(listActionError = null) }
    }

    /** 切换置顶 */
    fun togglePin(conv: ConversationSummary) {
        if (!session.isAuthenticated) return
        // Any pinned value other than 1 counts as unpinned. Example: pinned 1 sends false and
        // stores 0 locally; pinned 0 sends true and stores 1.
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
                dxJson.decodeFromJsonElement(OkResponse.serializer(), root["data"] as? JsonObject ?: root)
                // Only after the server accepts the change is the list updated and re-sorted, so
                // the row moves into or out of the pinned group at once without a reload.
                _state.update { s ->
                    s.copy(
                        conversations = resort(s.conversations.map {
                            if (it.id == conv.id) it.copy(pinned = if (next) 1 else 0) else it
                        }),
                        listActionError = null,
                    )
                }
            } catch (e: ApiException) {
                _state.update { it.copy(listActionError = e.message) }
            } catch (e: Exception) {
                _state.update { it.copy(listActionError = "操作失败：${e.message ?: "网络异常"}") }
            }
        }
    }

    /** 重命名会话 */
    fun renameConversation(conv: ConversationSummary, title: String) {
        if (!session.isAuthenticated) return
        val trimmed = title.trim()
        if (trimmed.isEmpty()) {
            _state.update { it.copy(listActionError = "名字不能为空") }
            return
        }
        // The title is trimmed and then cut to 60 characters. The same cut value is sent and
        // stored locally so both agree.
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
                        listActionError = null,
                    )
                }
            } catch (e: ApiException) {
                _state.update { it.copy(listActionError = e.message) }
            } catch (e: Exception) {
                _state.update { it.copy(listActionError = "重命名失败：${e.message ?: "网络异常"}") }
            }
        }
    }

    /**
     * 删除会话。DELETE {v1Api}/conversation/{id}。
     * 等接口 2xx 后再从本地列表移除对应项。
     */
    fun deleteConversation(conv: ConversationSummary) {
        if (!session.isAuthenticated) return
        viewModelScope.launch {
            // Any thrown request error ends here with a message. Non-2xx replies are handled below
            // from the status and body.
            val res = try {
                session.api.delete("${AppConfig.v1Api}/conversation/${conv.id}")
            } catch (e: Exception) {
                _state.update { it.copy(listActionError = "删除失败：${e.message ?: "网络异常"}") }
                return@launch
            }
            if (res.status !in 200..299) {
                // 404 gets its own message. Other statuses use the parsed error text, or a message
                // with the HTTP status when that text is blank.
                val msg = when (res.status) {
                    404 -> "会话不存在或不属于当前账号"
                    else -> res.body.parseError().second.ifBlank { "删除失败（HTTP ${res.status}）" }
                }
                _state.update { it.copy(listActionError = msg) }
                return@launch
            }
            // 若删的就是正打开的那条，顺手收次级视图，别留个指向已删 id 的残影
            if (_state.value.openConversationId == conv.id) {
                closeConversation()
            }
            _state.update {
                // 仅从列表里摘掉这一条，不整表刷新
                val updated = it.conversations.filter { c -> c.id != conv.id }
                it.copy(conversations = updated)
            }
        }
    }

    /** 置顶在前，同置顶下最近优先。 */
    private fun resort(list: List<ConversationSummary>): List<ConversationSummary> =
        list.sortedWith(ThenByUpdatedAt(PinnedFirst()))

    /**
     * 拉取会话的消息列表。nature 为 "topic" 时切到话题模式，
     * 并给消息换上一个新生成的会话 id；否则切到 chat 模式。
     */
    fun loadMessages(conversationId: String, nature: String? = null) {
        if (!session.isAuthenticated) return
        viewModelScope.launch {
            _state.update { it.copy(loadingMessages = true, messagesError = null) }
            try {
                val api = session.api
                val listRes = api.request(
                    method = "GET",
                    path = "${AppConfig.v1Api}/conversation/$conversationId/messages",
                )
                api.requireOk(listRes)
                val env = dxJson.parseToJsonElement(listRes.body).jsonObject
                val body = (env["data"] as? JsonObject) ?: env
                // The reply is expected newest first. asReversed gives a reversed view, and filter
                // then copies it into a new list in oldest-first order.
                val resp = dxJson.decodeFromJsonElement(MessageListResponse.serializer(), body)
                // 1. 顺序：API 返回的 messages 是最新优先，反一下方便聊天气泡自然下翻
                // 2. 过滤：只保留内容非空的 user / assistant 行。
                val hydrated = resp.messages
                    .asReversed()
                    .filter { (it.role == "user" || it.role == "assistant") && it.content.isNotBlank() }

                if (nature == "topic") {
                    // 话题模式用新的会话 id，避免后续发送写回原始会话
                    val newId = UUID.randomUUID().toString()
                    _state.update {
                        it.copy(
                            loadingMessages = false,
                            messages = hydrated,
                            chatMode = "topic",
                            openConversationId = newId,
                        )
                    }
                } else {
                    // Chat mode keeps the conversation it loaded, so further messages go to it and an
                    // id generated by an earlier topic load is not carried over.
                    _state.update {
                        it.copy(
                            loadingMessages = false,
                            messages = hydrated,
                            chatMode = "chat",
                            openConversationId = conversationId,
                        )
                    }
                }
            } catch (e: ApiException) {
                _state.update { it.copy(loadingMessages = false, messagesError = e.message) }
            } catch (e: Exception) {
                _state.update { it.copy(loadingMessages = false, messagesError = "加载失败：${e.message ?: "网络异常"}") }
            }
        }
    }

    fun loadModels() {
        if (!session.isAuthenticated) return
        // loadingModels stops overlapping catalogue loads. It is cleared as soon as the main list
        // lands, before the custom model request finishes.
        if (_state.value.loadingModels) return

        viewModelScope.launch {
            // Clearing error here is why send sets its own message only after calling loadModels:
            // the other order would lose the message.
            _state.update { it.copy(loadingModels = true, error = null) }
            try {
                val response = session.api.request("GET", AppConfig.v1Api + "/user/models")
                session.api.requireOk(response)
                val root = dxJson.parseToJsonElement(response.body).jsonObject
                val data = (root["data"] as? JsonObject) ?: root
                val modelsResponse = dxJson.decodeFromJsonElement(ModelListResponse.serializer(), data)

                // 去重
                val deduplicated = collapseDuplicateModelRows(modelsResponse.models)

                // 首次 seed 时默认全部勾选
                val ctx = getApplication<Application>()
                // The pool store gets every catalogue id before the pool is read back below, so
                // the ids it seeds are already in poolIds.
                ModelPoolStore.seedModelsOnce(ctx, deduplicated.map { it.model_id })

                // The current model is kept only if it is still in the pool. Otherwise, if no
                // workgroup is selected, the first pooled model is chosen; if one is selected, the
                // model stays null. Example: selected "a" has left the pool and the pool holds b
                // and c, so b is selected.
                _state.update { current ->
                    val poolIds = ModelPoolStore.modelIds(ctx)
                    // 选中模型只在已入池的模型中保留或默认选取
                    val pooled = deduplicated.filter { it.model_id in poolIds }
                    current.copy(
                        loadingModels = false,
                        models = deduplicated,
                        poolModels = poolIds,
                        selectedModelId = current.selectedModelId?.takeIf { id -> pooled.any { it.model_id == id } }
                            ?: if (current.selectedWorkgroupId.isNullOrBlank()) pooled.firstOrNull()?.model_id else null,
                    )
                }

                // 游客态跳过自定义模型
                if (session.isGuest) return@launch

                // 辅助通道：失败吞掉，不阻塞主流程
                try {
                    val customResp = session.api.request(
                        "GET",
                        AppConfig.v1Api + "/user/custom-models/enabled",
                    )
                    session.api.requireOk(customResp)
                    val customRoot = dxJson.parseToJsonElement(customResp.body).jsonObject
                    val customData = (customRoot["data"] as? JsonObject) ?: customRoot
                    val customResponse = dxJson.decodeFromJsonElement(CustomModelListResponse.serializer(), customData)

                    // Each custom model uses its own id as both model_id and id. A blank or
                    // missing provider becomes "custom".
                    val customItems = customResponse.models.map { custom ->
                        ModelItem(
                            model_id = custom.id,
                            id = custom.id,
                            name = custom.name,
                            provider = custom.provider?.takeIf { it.isNotBlank() } ?: "custom",
                        )
                    }

                    _state.update {
                        it.copy(
                            customModels = customItems,
                        )
                    }
                } catch (_: Exception) {
                    // 自定义模型加载失败不阻塞
                    _state.update { it.copy(customModels = emptyList()) }
                }
            } catch (e: ApiException) {
                _state.update { it.copy(loadingModels = false, error = e.message) }
            } catch (e: Exception) {
                _state.update {
                    it.copy(
                        loadingModels = false,
                        error = "模型列表加载失败：${e.message ?: "网络异常"}",
                    )
                }
            }
        }
    }

    fun selectModel(modelId: String) {
        // Model and workgroup selection exclude each other. Choosing one clears the other, so send
        // always sees at most one target.
        _state.update {
            it.copy(
                selectedModelId = modelId,
                selectedWorkgroupId = null,
                selectedWorkgroupLabel = null,
            )
        }
    }

    fun selectWorkgroup(id: String, label: String) {
        _state.update {
            it.copy(
                selectedModelId = null,
                selectedWorkgroupId = id,
                selectedWorkgroupLabel = label,
            )
        }
    }

    /** 切换模型入池/移出。 */
    fun toggleModelPool(modelId: String) {
        val ctx = getApplication<Application>()
        // The store returns the set after the toggle, and the state mirrors it exactly, so screen
        // and storage stay in step.
        val newSet = ModelPoolStore.toggleModel(ctx, modelId)
        _state.update { it.copy(poolModels = newSet) }
    }

    /** 切换工作群入池/移出。 */
    fun toggleWgPool(wgId: String) {
        val ctx = getApplication<Application>()
        val newSet = ModelPoolStore.toggleWg(ctx, wgId)
        _state.update { it.copy(poolWorkgroups = newSet) }
    }

    /** 确保工作群列表已加载。 */
    fun ensureWorkgroupsLoaded() {
        // An empty list is the only trigger, so a failed load can be retried by calling this
        // again.
        if (_state.value.meetingWorkgroups.isEmpty()) {
            loadWorkgroups()
        }
    }

    fun setSendError(msg: String) {
        _state.update { it.copy(sendError = msg) }
    }

    fun clearSendError() {
        _state.update { it.copy(sendError = null) }
    }

    override fun onCleared() {
        super.onCleared()
        // Both teardown calls are wrapped so that an error from one does not skip the other. asr
        // is set to null so no stream reference outlives the view model.
        runCatching { asr?.abort() }
        asr = null
        runCatching { tts.stop() }
    }

    fun setDraft(text: String) {
        _state.update { it.copy(draft = text) }
    }

    fun setVoiceMode(on: Boolean) {
        _state.update { it.copy(voiceMode = on) }
        // Leaving voice mode aborts any active listening, which also clears isListening.
        if (!on) stopListening()
    }

    // ---- 语音输入：连续流式识别（核心库 voice.AsrStream）----
    // 识别文字实时落在输入框。
    // 每段终句拼进 voiceCommitted；输入框 = 开始说话时前已有的 voiceBase + 本轮累计。
    private var asr: AsrStream? = null
    /**
     * The draft is built as voiceBase + voiceCommitted + the current partial. Example: draft "Hi
     * ", a committed segment "hello" and a partial "wor" show as "Hi hellowor".
     */
    @Volatile private var voiceBase = ""
    @Volatile private var voiceCommitted = ""

    fun startListening() {
        // A second start while listening is ignored, which keeps the first stream and its text.
        if (_state.value.isListening) return
        if (session.accessToken.isNullOrBlank()) {
            _state.update { it.copy(error = "请先登录后使用语音") }
            return
        }
        // The current draft is captured as the base so recognised text is appended to what was
        // already typed.
        voiceBase = _state.value.draft
        voiceCommitted = ""
        val stream = AsrStream(
            tokenProvider = { session.accessToken },
            onReady = { _state.update { it.copy(isListening = true, error = null) } },
            onPartial = { p -> _state.update { it.copy(draft = voiceBase + voiceCommitted + p) } },
            onSegment = { f -> if (f.isNotEmpty()) { voiceCommitted += f; _state.update { it.copy(draft = voiceBase + voiceCommitted) } } },
            onError = { e -> _state.update { it.copy(isListening = false, error = e) } },
            onFinish = { _state.update { it.copy(isListening = false) } },
        )
        // The stream is stored before start, so stopListening can abort it even before onReady
        // fires.
        asr = stream
        stream.start()
    }

    /** 取消：放弃本轮识别。 */
    fun stopListening() {
        // abort means the segments already placed in the draft stay, but no further partials
        // arrive.
        asr?.abort()
        asr = null
        _state.update { it.copy(isListening = false) }
    }

    fun send(text: String, viaVoice: Boolean = false) {
        val current = state.value
        // A second send while a reply is streaming is ignored, including its text and attachments.
        if (current.isStreaming) return
        // 发送时若还在听写，先收口。
        if (current.isListening) stopListening()

        // 只有上传完成的图片和解析完成的文件随消息发出。
        val imageAtts = current.attachments.filter { it.cacheUrl != null }
        // An image counts as still uploading when it has neither a URL nor an error. A failed
        // image is dropped from the message without blocking the send.
        val hasImageParsing = current.attachments.any { it.cacheUrl == null && it.error == null }
        // A file is sent only when parsing finished without error and produced non-empty text.
        val fileAtts = current.fileAttachments.filter { !it.parsing && it.error == null && !it.text.isNullOrEmpty() }
        val hasFileParsing = current.fileAttachments.any { it.parsing }
        val input = text.trim()
        val userContent = buildString {
            append(input)
            // 图片 tag 追在正文之后。
            if (imageAtts.isNotEmpty()) {
                if (isNotEmpty()) append("\n\n")
                append(imageAtts.joinToString(separator = "\n") { a ->
                    val safeName = a.name.replace("\"", "")
                    """<img src="${a.cacheUrl}" alt="${safeName}">"""
                })
            }
            if (fileAtts.isNotEmpty()) {
                if (isNotEmpty()) append("\n\n")
                append(fileAtts.joinToString(separator = "\n\n") { a ->
                    "[文件:${a.name}]\n${a.text}"
                })
            }
        }
        // Blank content can come from attachments still pending. The checks are ordered so an
        // image upload message wins over a file parsing message.
        if (userContent.isBlank()) {
            // 上传/解析未完成时内容可能为空，给出对应的提示。
            val msg = when {
                hasImageParsing -> "图片还在上传，传完再发"
                hasFileParsing -> "文件还在解析，稍等再发"
                else -> "请先输入内容或添加附件"
            }
            _state.update { it.copy(error = msg) }
            return
        }

        // Guests may send with nothing selected. Only an account user must have a model or a
        // workgroup.
        val isAuthenticated = current.isAuthenticated && !current.isGuest
        val modelId = current.selectedModelId.orEmpty()
        val workgroupId = current.selectedWorkgroupId?.takeIf { it.isNotBlank() }
        // 已登录用户需要选中的模型或工作组才能发送。
        if (isAuthenticated && modelId.isBlank() && workgroupId == null) {
            // 目录尚未拉到 / 被清空：重新拉取并提示（拉取一开始会清掉 error，提示放在其后）。
            loadModels()
            _state.update { it.copy(error = "还没有可用模型，正在重新拉取，请稍后再试") }
            return
        }

        // A missing id means a new conversation. The generated UUID becomes the open id below and
        // is also given to quickStart.
        val convId = current.openConversationId ?: UUID.randomUUID().toString()
        val isNewConversation = current.openConversationId == null
        val isTopic = current.chatMode == "topic"
        // In topic mode the current topic is reused, or a new one is created. A title is taken,
        // from the first 60 characters of the typed text, only when the topic is new.
        val topicId = if (isTopic) (current.currentTopicId ?: UUID.randomUUID().toString()) else null
        val topicTitleToCreate = if (isTopic && current.currentTopicId == null) input.take(60) else null
        // 话题模式：把当前话题已有的 user/assistant 历史作为 history 一并发送。
        val topicHistory: List<Pair<String, String>> = if (isTopic && topicId != null) {
            // Only messages tagged with this topic and having the user or assistant role are sent
            // as history, in their list order.
            current.messages.filter { it.topicId == topicId && (it.role == "user" || it.role == "assistant") }
                .map { it.role to it.content }
        } else emptyList()

        // 先把 user 气泡推进 messages，清空输入与附件并进入流式状态。
        _state.update {
            // The state is built from the current value inside update, so changes made since
            // current was read are kept. The title keeps any real name; a blank or new-chat title
            // is replaced by the first 24 characters of the content.
            it.copy(
                messages = it.messages + ConversationMessage(
                    role = "user",
                    content = userContent,
                    topicId = topicId,
                    topicTitle = topicTitleToCreate,
                ),
                openConversationId = convId,
                openConversationTitle = it.openConversationTitle?.takeIf { t -> t.isNotBlank() && t != "新会话" }
                    ?: userContent.take(24),
                isStreaming = true,
                streamingText = "",
                error = null,
                currentTopicId = topicId ?: it.currentTopicId,
                attachments = emptyList(),
                draft = "",
                fileAttachments = emptyList(),
            )
        }

        // The speech session starts before the job, so every chunk of the reply can be played.
        if (viaVoice) tts.startSession()
        // quickStart gets the typed text only, without image tags or file text, and runs alongside
        // the reply stream.
        if (isNewConversation) quickStart(convId, input, if (isTopic) "topic" else "chat")
        streamJob = viewModelScope.launch {
            try {
                // The turn runner receives current, the snapshot taken before the user bubble was
                // added, together with the derived ids and topic history.
                AuthViewModelSendTurn(
                    isGuest = current.isGuest,
                    viewModel = this@AuthViewModel,
                    current = current,
                    content = userContent,
                    convId = convId,
                    topicHistory = topicHistory,
                    workgroupId = workgroupId,
                    modelId = modelId,
                    preId = convId,
                    topicMode = isTopic,
                    viaVoice = viaVoice,
                    wasNewConversation = isNewConversation,
                    topicId = topicId,
                ).run()
                // Suspends until speech finishes, so stopStreaming can still silence it.
                if (viaVoice) tts.finishSession(awaitPlayback = true)
            } catch (e: CancellationException) {
                // A cancellation is rethrown so the job ends as cancelled. A stop by the user
                // therefore shows no error text.
                throw e
            } catch (e: Exception) {
                // On failure any speech already queued is still played to the end before the error
                // is shown, and errors from speech are ignored.
                runCatching { if (viaVoice) tts.finishSession(awaitPlayback = true) }
                _state.update {
                    it.copy(
                        isStreaming = false,
                        streamingText = "",
                        error = e.message ?: "流式请求异常",
                    )
                }
            }
        }
    }

    // 把累积的正文写入流式状态；非强制时至少间隔 32ms 才刷新一次 UI。
    internal fun renderStream(lastFlushRef: Ref.LongRef, buffer: StringBuilder, speak: Boolean, forceFlush: Boolean) {
        val now = SystemClock.elapsedRealtime()
        // Deltas closer than 32ms to the last flush are skipped; Done and Failed force a flush so
        // trailing text is never left unrendered. Example: flushes at 100ms and 120ms mean the
        // second is dropped until a later frame.
        if (!forceFlush && now - lastFlushRef.element < 32L) return
        lastFlushRef.element = now
        val text = buffer.toString()
        // Text is written only while isStreaming is set, so a flush that arrives after the stream
        // ended cannot bring back a cleared bubble.
        _state.update { st ->
            if (st.isStreaming) st.copy(streamingText = text) else st
        }
        // Speech is fed the whole text so far each time. The last argument is true on throttled
        // flushes and false on the forced final one.
        if (speak) tts.feed(cleanForSpeech(text, !forceFlush))
    }

    /** 取消当前流。 */
    fun stopStreaming() {
        // Cancelling the job and stopping speech are separate steps. Playback that outlives the
        // job is silenced here too.
        streamJob?.cancel()
        tts.stop()
    }

    // 移除待发送图片
    fun removeAttachment(id: String) {
        _state.update { it.copy(attachments = it.attachments.filterNot { item -> item.id == id }) }
    }

    // 移除待发送通用文件附件
    fun removeFileAttachment(id: String) {
        _state.update { it.copy(fileAttachments = it.fileAttachments.filterNot { item -> item.id == id }) }
    }

    // 选择文件：图片转交 addImage，其余抽取可读文本
    fun addFile(uri: Uri, displayName: String) {
        val resolver = getApplication<Application>().contentResolver
        // A lookup that throws counts as an unknown type, and the file then takes the
        // text-extraction path.
        val mime = runCatching { resolver.getType(uri) }.getOrNull()
        if (mime != null && mime.startsWith("image/")) {
            addImage(uri, displayName)
            return
        }
        val id = UUID.randomUUID().toString()
        // A placeholder row appears at once. send treats it as still parsing until the result
        // below replaces its fields.
        _state.update {
            it.copy(
                fileAttachments = it.fileAttachments + DxFileAttachment(
                    id = id,
                    name = displayName,
                    uri = uri.toString()
                )
            )
        }
        viewModelScope.launch {
            val parsed: FileExtract.Outcome = withContext(Dispatchers.IO) {
                addFileOutcome(resolver, uri, displayName)
            }
            // The result is matched by id. If the user removed the row while parsing, nothing
            // matches and the row stays removed.
            _state.update { s ->
                s.copy(fileAttachments = s.fileAttachments.map {
                    if (it.id == id) it.copy(
                        size = parsed.size,
                        category = parsed.category,
                        text = parsed.text,
                        parsing = false,
                        error = parsed.error
                    ) else it
                })
            }
        }
    }

    // 选择图片：上传至 /upload-image，成功后写入图片 URL
    fun addImage(uri: Uri, displayName: String) {
        val id = UUID.randomUUID().toString()
        // The image shows at once without a URL, which send treats as still uploading.
        _state.update {
            it.copy(attachments = it.attachments + DxAttachment(id, displayName, uri.toString()))
        }
        viewModelScope.launch {
            try {
                val resolver = getApplication<Application>().contentResolver
                val (bytes, mime) = withContext(Dispatchers.IO) {
                    encodeImage(resolver, uri)
                }
                val b64 = withContext(Dispatchers.IO) { encodeBase64(bytes) }
                val payload = buildJsonObject {
                    put("imageBase64", b64)
                    put("mimeType", mime)
                    put("fileName", displayName)
                }
                val api = session.api
                val body = dxJson.encodeToString(JsonObject.serializer(), payload)
                val res = api.request("POST", "/upload-image", body)
                api.requireOk(res)
                // 支持两种形态：根键 或 data 包裹键
                val envelope = dxJson.parseToJsonElement(res.body).jsonObject
                val inner = (envelope["data"] as? JsonObject) ?: envelope
                val uploaded = dxJson.decodeFromJsonElement(UploadImageResponse.serializer(), inner)
                // A non-blank url is used as given. Otherwise one is built from the id with
                // leading slashes removed, for example id "/img/x.png" becomes apiBase +
                // "/img/x.png".
                val relUrl = if (uploaded.url.isNotBlank()) uploaded.url else "${AppConfig.apiBase}/${uploaded.id.trimStart('/')}"
                _state.update { s ->
                    s.copy(
                        attachments = s.attachments.map {
                            if (it.id == id) it.copy(cacheUrl = relUrl, uploading = false, error = null) else it
                        }
                    )
                }
            } catch (e: Exception) {
                // 上传失败：在对应附件上记录错误信息
                android.util.Log.e("DxUpload", "upload-image FAILED: ${e.message}", e)
                // The error is set on the matching row only. Other attachments and the draft are
                // untouched.
                _state.update { s ->
                    s.copy(
                        attachments = s.attachments.map {
                            if (it.id == id) it.copy(uploading = false, error = e.message ?: "图片上传失败") else it
                        }
                    )
                }
            }
        }
    }

    /**
     * 读取用户选中的图片：长边超过 2048 或大小超过 1500000 字节时等比缩放再 JPEG 重编码；
     * 原图已在限制内时原样返回。
     */
    internal fun encodeForUpload(cr: ContentResolver, uri: Uri): Pair<ByteArray, String> {
        // A null stream or failed read throws, which addImage's catch turns into an error on that
        // attachment.
        val original = cr.openInputStream(uri)?.use { it.readBytes() }
            ?: error("读取图片失败")
        // A missing or non-image type is reported as image/jpeg.
        val rawMime = cr.getType(uri)?.takeIf { it.startsWith("image/") } ?: "image/jpeg"
        // 无法解码出尺寸的内容按原样上传。
        val info = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // Only the dimensions are decoded here; no pixel memory is allocated for this pass.
        BitmapFactory.decodeByteArray(original, 0, original.size, info)
        val srcW = info.outWidth
        val srcH = info.outHeight
        if (srcW <= 0 || srcH <= 0) return original to rawMime

        // The scale caps the long edge at 2048. Example: 4096x3072 gives 0.5, so the target is
        // 2048x1536; 1000x800 gives 1.
        val scale = minOf(1f, 2048.toFloat() / maxOf(srcW, srcH))
        // An image already within both the size and byte limits is sent untouched, keeping its
        // original format.
        if (scale >= 1f && original.size <= 1500000) return original to rawMime

        val opts = BitmapFactory.Options().apply {
            // Subsampling during decode keeps memory low before the exact resize.
            inSampleSize = sampleSizeFor(srcW, srcH, scale)
        }
        val decoded = BitmapFactory.decodeByteArray(original, 0, original.size, opts)
            ?: return original to rawMime
        val scaled = Bitmap.createScaledBitmap(
            decoded,
            maxOf((srcW * scale).toInt(), 1),
            maxOf((srcH * scale).toInt(), 1),
            true,
        )
        // createScaledBitmap can return its input, so the source is recycled only when a new
        // bitmap was made.
        if (scaled != decoded) decoded.recycle()
        val out = ByteArrayOutputStream()
        // Every resized image is re-encoded as JPEG at quality 85, whatever its source type.
        scaled.compress(Bitmap.CompressFormat.JPEG, 85, out)
        scaled.recycle()
        return out.toByteArray() to "image/jpeg"
    }

    /** 选取下采样后仍不小于目标尺寸的最大 inSampleSize（2 的幂，不超过 32）。 */
    private fun sampleSizeFor(srcW: Int, srcH: Int, scale: Float): Int {
        // The sample size doubles while the next power of two still decodes to at least the target
        // on both sides. Example: 4096x3072 at scale 0.5 targets 2048x1536; size 2 gives exactly
        // 2048x1536 and size 4 falls short, so 2 is returned.
        var size = 1
        while (size * 2 <= 32 &&
            srcW / (size * 2) >= (srcW * scale).toInt() &&
            srcH / (size * 2) >= (srcH * scale).toInt()
        ) {
            size *= 2
        }
        return size
    }

    private fun loadWorkgroups() {
        if (!session.isAuthenticated) return
        // loadingWorkgroups blocks overlapping loads started from the meeting panel and
        // ensureWorkgroupsLoaded.
        if (_state.value.loadingWorkgroups) return
        _state.update { it.copy(loadingWorkgroups = true) }
        viewModelScope.launch {
            try {
                val client = session.api
                val response = client.request("GET", "${AppConfig.v1Api}/user/workgroups")
                client.requireOk(response)
                val json = dxJson.parseToJsonElement(response.body).jsonObject
                val dataEl = json["data"] as? JsonObject ?: json
                val payload = dxJson.decodeFromJsonElement(WorkgroupListResponse.serializer(), dataEl)
                // Options built from the reply are seeded into the workgroup pool, and the pool
                // set is then read back so the screen shows any new ids.
                val options = buildMeetingWgOptions(payload.workgroups)
                // 以全部工组 id 作为模型池的工组种子
                ModelPoolStore.seedWgsOnce(
                    getApplication(),
                    options.map { it.id },
                )
                _state.update {
                    it.copy(
                        loadingWorkgroups = false,
                        meetingWorkgroups = options,
                        poolWorkgroups = ModelPoolStore.wgIds(getApplication()),
                    )
                }
            } catch (error: Exception) {
                // Failures go to meetingError, the field the meeting panel uses, and the previous
                // workgroup list is kept.
                _state.update {
                    it.copy(
                        loadingWorkgroups = false,
                        meetingError = "工组加载失败：${error.message ?: "网络异常"}",
                    )
                }
            }
        }
    }

    /**
     * 解析会议角色使用的模型配置 id：依次尝试角色自己的模型、角色记录本身（仅当属于工组时）、
     * 所属工组的模型，都取不到时落到 free 兜底。
     */
    private suspend fun resolveMeetingConfigId(item: MeetingRoleItem): String? {
        // 查询单条模型配置，失败或 id 为空时返回 null
        suspend fun cfg(id: String): String? {
            // Any request or decode error and any blank id both give null, so the caller moves on
            // to the next candidate.
            val resolved = runCatching {
                val client = session.api
                val response = client.request(
                    "GET",
                    AppConfig.v1Api + "/user/model-config/" + URLEncoder.encode(id, "UTF-8"),
                )
                client.requireOk(response)
                val json = dxJson.parseToJsonElement(response.body).jsonObject
                val dataEl = json["data"] as? JsonObject ?: json
                dxJson.decodeFromJsonElement(ModelConfigRef.serializer(), dataEl).id
            }.getOrNull()
            return resolved?.takeIf { it.isNotBlank() }
        }

        // Candidates in order: the item's own modelId, then for a workgroup item its own id, then
        // the agentModelId of its workgroup from the loaded list, then freeCfgId. Example: an item
        // with a blank modelId and no wgId goes straight to the free fallback.
        item.modelId.takeIf { it.isNotBlank() }?.let { cfg(it) }?.let { return it }
        if (item.wgId.isNotBlank()) {
            cfg(item.id)?.let { return it }
            val agentModelId = _state.value.meetingWorkgroups
                .firstOrNull { it.id == item.wgId }
                ?.agentModelId
            if (agentModelId != null) {
                cfg(agentModelId)?.let { return it }
            }
        }
        return freeCfgId()
    }

    /// 查免费组工作组 modelConfigId（缓存）。
    internal suspend fun freeCfgId(): String? {
        // A cached id answers without any request.
        freeCfgCache?.let { return it }
        val workgroups = runCatching {
            val api = session.api
            val r = api.request("GET", "${AppConfig.v1Api}/user/workgroups")
            api.requireOk(r)
            val root = dxJson.parseToJsonElement(r.body).jsonObject
            val data = (root["data"] as? JsonObject) ?: root
            dxJson.decodeFromJsonElement(WorkgroupListResponse.serializer(), data).workgroups
        }.getOrNull() ?: return null
        // The fallback is the workgroup whose id is "free". If it is missing or has no
        // agentModelId, null is returned and nothing is cached.
        val modelConfigId = workgroups.firstOrNull { it.id == "free" }?.agentModelId ?: return null
        val id = runCatching {
            val api = session.api
            val r = api.request(
                "GET",
                "${AppConfig.v1Api}/user/model-config/${URLEncoder.encode(modelConfigId, "UTF-8")}"
            )
            api.requireOk(r)
            val root = dxJson.parseToJsonElement(r.body).jsonObject
            val data = (root["data"] as? JsonObject) ?: root
            dxJson.decodeFromJsonElement(ModelConfigRef.serializer(), data).id
        }.getOrNull()?.takeIf { it.isNotBlank() }
        if (id != null) freeCfgCache = id
        return id
    }

    fun runMeeting(text: String) {
        val st = _state.value
        // The checks run in order, and all except the running check and the empty-text check set a
        // send error. A call made while a queue runs is ignored without a message.
        if (!st.isAuthenticated || st.isGuest) {
            setSendError("会议功能需登录账号使用"); return
        }
        if (!st.meetingActive) { setSendError("请先点「开始开会」"); return }
        if (st.meetingRunning || st.isStreaming) return   // 队列进行中禁止插入
        if (st.speakerQueue.isEmpty()) {
            setSendError("请先在成员池点选发言人组成发言队列"); return
        }
        val message = text.trim(); if (message.isEmpty()) return
        // The flag is lowered only here, so a stop that came before this run cannot end it.
        meetingAbort = false
        // The folder and starting round are captured now, so every message in this run uses the
        // same folder even if the state changes later.
        val tag = st.meetingFolder; val round = st.meetingRound
        val rounds = st.meetingRounds.coerceAtLeast(1)
        _state.update {
            it.copy(
                sendError = null, attachments = emptyList(),
                meetingMessages = it.meetingMessages +
                    createMeetingUserMessage(message, tag, round),
                meetingRunning = true, meetingError = null
            )
        }
        streamJob = viewModelScope.launch {
            // The queue is locked when the job starts and kept in runningQueue for display. Queue
            // edits during the run do not change who speaks.
            val locked = buildLockedQueue(_state.value.speakerQueue) // 锁定快照
            _state.update { it.copy(runningQueue = locked) }
            try {
                for (r in 0 until rounds) {
                    if (meetingAbort || !_state.value.meetingActive) break
                    // Rounds count up from the captured start. Example: starting at round 3 with
                    // rounds 2 gives rounds 3 and 4.
                    _state.update { it.copy(meetingRound = round + r) }
                    for (speaker in locked) {
                        if (meetingAbort || !_state.value.meetingActive) break
                        _state.update { it.copy(activeSpeaker = speaker) }
                        // 传该文件夹当前的会议消息清单。
                        val folderMessages = _state.value.meetingMessages.filter { it.meetingFolder == tag }
                        sendSpeakerMessage(speaker, folderMessages)
                    }
                }
            } finally {
                // finally runs on normal end, abort and cancellation alike, so the streaming and
                // running flags are always cleared.
                _state.update {
                    it.copy(
                        isStreaming = false, streamingText = "",
                        runningQueue = emptyList(), activeSpeaker = null,
                        meetingRunning = false
                    )
                }
            }
        }
    }

    private suspend fun sendSpeakerMessage(currentSpeaker: ActiveSpeaker, roundMessages: List<MeetingMessage>) {
        // The folder, round and configs are read fresh for each speaker, so the round set by
        // runMeeting is the one used.
        val snap = _state.value
        val folder = snap.meetingFolder
        val round = snap.meetingRound
        val configs = snap.meetingConfigs

        // Pre-check: is the speaker still in the meeting?
        val roleItems = configs[currentSpeaker.role].orEmpty()
        // A speaker whose item was removed mid-run is skipped with a separator note instead of a
        // request.
        if (!roleItems.any { it.id == currentSpeaker.roleItemId }) {
            _state.update { st ->
                val sep = createMeetingSeparator(
                    "⚠ ${currentSpeaker.role}·${currentSpeaker.modelLabel} 已离场，本轮跳过发言。",
                    folder, round
                )
                st.copy(meetingMessages = st.meetingMessages + sep)
            }
            return
        }

        // Find the speaker's config item, falling back to any role's items.
        val speakerItem = configs[currentSpeaker.role]
            ?.firstOrNull { it.id == currentSpeaker.roleItemId }
            ?: configs.values.flatten().firstOrNull { it.id == currentSpeaker.roleItemId }
        // The lock key is the item's non-blank modelId, or otherwise the roleItemId, so items
        // without a model never share a lock.
        val modelKey = speakerItem?.modelId?.takeIf { it.isNotBlank() } ?: currentSpeaker.roleItemId
        // Per-model mutex: only this specific model is blocked while it speaks.
        val modelMutex = meetingModelLocks.getOrPut(modelKey) { Mutex() }
        // Building messages, resolving the config and streaming all happen under the lock, so a
        // second speaker on the same model waits until this one finishes.
        modelMutex.withLock {

            // Build message slices from config context
            val apiMessages = buildMeetingApiMessages(currentSpeaker, roundMessages, configs, folder, round)

            val messagesJson = dxJson.encodeToString(
                JsonArray.serializer(),
                JsonArray(apiMessages.map { m -> buildJsonObject { put("role", m.role); put("content", m.content) } })
            )

            // Resolve actual upstream config id
            val configId: String? = speakerItem?.let { resolveMeetingConfigId(it) }
            // A speaker with no usable config gets a separator note, and the run moves on to the
            // next speaker.
            if (configId.isNullOrBlank()) {
                _state.update { st ->
                    val sep = createMeetingSeparator(
                        "⚠ 未找到「${currentSpeaker.role}」可用模型配置，本轮跳过。",
                        folder, round
                    )
                    st.copy(meetingMessages = st.meetingMessages + sep)
                }
                return
            }

            val assistantMsg = createMeetingAssistantPlaceholder(currentSpeaker, folder, round)
            // The empty assistant placeholder is added before streaming, and its id is what the
            // frame handler and the cancel path update.
            _state.update { st -> st.copy(meetingMessages = st.meetingMessages + assistantMsg, isStreaming = true, meetingError = null, activeSpeaker = currentSpeaker) }

            val contentBuilder = StringBuilder()
            try {
                session.stream.sendMeetingTurn(
                    messagesJson, configId, UUID.randomUUID().toString(),
                    SpeakerFrameHandler(contentBuilder, Ref.LongRef(), this, assistantMsg, currentSpeaker, folder, round),
                )
            } catch (e: CancellationException) {
                // Keep whatever was streamed before the cancellation
                val partial = contentBuilder.toString()
                // Text streamed before a cancel is kept and marked done. An empty placeholder
                // keeps its own status, and the cancel is still rethrown.
                if (partial.isNotBlank()) {
                    _state.update { st ->
                        val updated = st.meetingMessages.map {
                            if (it.id == assistantMsg.id) it.copy(content = partial, status = "done") else it
                        }
                        st.copy(meetingMessages = updated)
                    }
                }
                throw e
            }
        }
    }

    fun ensureCloudLoaded() {
        if (session.isAuthenticated && !session.isGuest) {
            val cur = _state.value
            // Nothing is loaded if the root is already loaded or a root load is running.
            if (!cur.cloudLoaded && !cur.cloudLoadingRoot) {
                viewModelScope.launch {
                    loadCloudRoot()
                }
            }
        }
    }

    /** 云空间刷新：保留旧文件树，只清掉已加载标记后重拉根目录。
     *  会话就绪且非游客才执行，已有"刷新中"就跳过。 */
    fun refreshCloud() {
        if (!session.isAuthenticated || session.isGuest) return
        if (_state.value.cloudLoadingRoot) return
        viewModelScope.launch {
            // Only the loaded flag is cleared. The old tree, expanded paths and root path stay
            // visible while the root is listed again.
            _state.update { it.copy(cloudLoaded = false) }
            loadCloudRoot()
        }
    }

    /** 加载云空间根目录：先 /cloud-ws/init 拿根路径，再 /cloud-ws/list 列根目录。 */
    private suspend fun loadCloudRoot() {
        _state.update { it.copy(cloudLoadingRoot = true, cloudError = null) }
        try {
            // 已有 cloudRoot 就跳过 init，直接列旧根；否则先 init 拿根路径。
            var rootPath = _state.value.cloudRoot
            // init runs only when no root is known yet. A refresh lists the root remembered from
            // before.
            if (rootPath.isBlank()) {
                val api = session.api
                val initResult = api.request("GET", "${AppConfig.apiBase}/cloud-ws/init")
                api.requireOk(initResult)
                val initJson = dxJson.parseToJsonElement(initResult.body).jsonObject
                // 响应体可能把内容包在 data 里，没有就用整个对象。
                val initData = initJson["data"] as? JsonObject ?: initJson
                val init: CloudWsInit = dxJson.decodeFromJsonElement(CloudWsInit.serializer(), initData)
                // A reply without ok or without a path stops the load with a message; the list
                // request is not made.
                if (!init.ok || init.path.isBlank()) {
                    _state.update {
                        it.copy(cloudLoadingRoot = false, cloudError = "云空间没打开：初始化未返回根目录")
                    }
                    return
                }
                rootPath = init.path
            }
            val client = session.api
            val listResult = client.request("GET", "${AppConfig.apiBase}/cloud-ws/list?path=" + enc(rootPath))
            client.requireOk(listResult)
            val listJson = dxJson.parseToJsonElement(listResult.body).jsonObject
            val listData = listJson["data"] as? JsonObject ?: listJson
            val listing: CloudWsList = dxJson.decodeFromJsonElement(CloudWsList.serializer(), listData)
            _state.update {
                // The root's listing replaces only the root entry in the children map, and the
                // root is marked expanded. Subfolder listings loaded earlier stay.
                it.copy(
                    cloudRoot = rootPath,
                    cloudChildren = it.cloudChildren + (rootPath to listing.items),
                    cloudExpanded = it.cloudExpanded + rootPath,
                    cloudLoadingRoot = false,
                    cloudLoaded = true,
                    cloudError = null,
                )
            }
        } catch (e: Exception) {
            _state.update {
                it.copy(
                    cloudLoadingRoot = false,
                    cloudError = "云工作区名录没拉到：${e.message ?: "网络异常"}",
                )
            }
        }
    }

    /** 展开 / 折叠一个目录节点；展开时既未拉过子表、也不在加载中才发请求，否则只反转展开态。 */
    fun toggleDir(path: String) {
        val s = _state.value
        if (path in s.cloudExpanded) {
            _state.update { it.copy(cloudExpanded = it.cloudExpanded - path) }
            return
        }
        // A path already listed, or being listed, is just expanded, so a double tap sends no
        // second request.
        if (path in s.cloudChildren || path in s.cloudLoadingDirs) {
            // 已拉过（或正拉）直接展开；loading 态就不重复发请求。
            _state.update { it.copy(cloudExpanded = it.cloudExpanded + path) }
            return
        }
        _state.update {
            it.copy(
                cloudExpanded = it.cloudExpanded + path,
                cloudLoadingDirs = it.cloudLoadingDirs + path,
            )
        }
        viewModelScope.launch {
            try {
                val client = session.api
                val result = client.request("GET", "${AppConfig.apiBase}/cloud-ws/list?path=" + enc(path))
                client.requireOk(result)
                val json = dxJson.parseToJsonElement(result.body).jsonObject
                val data = json["data"] as? JsonObject ?: json
                val listing: CloudWsList = dxJson.decodeFromJsonElement(CloudWsList.serializer(), data)
                _state.update {
                    it.copy(
                        cloudChildren = it.cloudChildren + (path to listing.items),
                        cloudLoadingDirs = it.cloudLoadingDirs - path,
                    )
                }
            } catch (e: Exception) {
                // On failure the folder is collapsed again and its loading mark removed, so the
                // next toggle retries the request.
                _state.update {
                    it.copy(
                        cloudExpanded = it.cloudExpanded - path,
                        cloudLoadingDirs = it.cloudLoadingDirs - path,
                        cloudError = "该目录读失败：${e.message ?: "网络异常"}",
                    )
                }
            }
        }
    }

    fun openFilePreview(item: CloudWsItem) {
        _state.update {
            it.copy(
                filePreview = FilePreview(name = item.name, path = item.path, loading = true),
            )
        }
        viewModelScope.launch {
            try {
                val api = session.api
                val res = api.request("GET", AppConfig.apiBase + "/cloud-ws/read?path=" + enc(item.path))
                api.requireOk(res)
                val root = dxJson.parseToJsonElement(res.body).jsonObject
                val data = (root["data"] as? JsonObject) ?: root
                val read = dxJson.decodeFromJsonElement(CloudWsRead.serializer(), data)
                _state.update {
                    // If the preview was closed while reading, filePreview is null and stays null,
                    // so a late reply does not reopen it.
                    it.copy(filePreview = it.filePreview?.copy(loading = false, content = read.content))
                }
            } catch (e: Exception) {
                _state.update {
                    it.copy(
                        filePreview = it.filePreview?.copy(loading = false, error = e.message ?: "读取失败"),
                    )
                }
            }
        }
    }

    fun closeFilePreview() {
        _state.update {
            it.copy(
                filePreview = null,
            )
        }
    }

    // 登录后进「记忆」Tab 时确保分类树已加载一次，并选定默认激活 tab。
    // 已经加载过（memoryTabsLoaded=true）就直接用。
    fun ensureMemoryLoaded() {
        if (!session.isAuthenticated || session.isGuest) return
        val s = _state.value
        if (s.memoryTabsLoaded) {
            // 已加载 → 若没当前激活 tab，选第一个非 overview
            if (s.memorySelectedTab == null) {
                // The first tab that is not an overview is preferred, then the first tab of any
                // kind. With no tabs the key is null, and selectMemoryTab ignores it.
                val first = s.memoryTabs.firstOrNull { it.overview != true }?.key
                    ?: s.memoryTabs.firstOrNull()?.key
                selectMemoryTab(first)
            }
            return
        }
        viewModelScope.launch { loadMemoryTaxonomy() }
    }

    // 拉取分类表，写入 tabs 后选定激活 tab（已有选中则沿用）
    private suspend fun loadMemoryTaxonomy() {
        _state.update { it.copy(memoryLoading = true, memoryError = null) }
        try {
            val api = session.api
            val res = api.request("GET", AppConfig.baseUrl + "/v1/api/memory/taxonomy")
            api.requireOk(res)
            val root = dxJson.parseToJsonElement(res.body).jsonObject
            val data = (root["data"] as? JsonObject) ?: root
            val tax = dxJson.decodeFromJsonElement(MemoryTaxonomyResponse.serializer(), data)
            // An empty tab list counts as a failure, and memoryTabsLoaded stays false so
            // ensureMemoryLoaded will fetch again.
            if (tax.tabs.isEmpty()) {
                _state.update {
                    it.copy(memoryTabsLoaded = false, memoryLoading = false, memoryError = "分类表为空或形状不符")
                }
                return
            }
            _state.update {
                it.copy(
                    memoryLoading = false,
                    memoryTabs = tax.tabs,
                    memoryTabsLoaded = true,
                )
            }
            // A selection made earlier survives the reload. Otherwise the first non-overview tab
            // is used, and first() is safe because the list was checked as non-empty.
            val firstKey = _state.value.memorySelectedTab
                ?: tax.tabs.firstOrNull { it.overview != true }?.key
                ?: tax.tabs.first().key
            selectMemoryTab(firstKey)
        } catch (e: Exception) {
            _state.update {
                it.copy(
                    memoryLoading = false,
                    memoryError = "记忆分类没拉到：${describeMemoryFailure(e.message)}",
                )
            }
        }
    }

    fun selectMemoryTab(key: String?) {
        if (key == null) return
        // The selection is recorded even if no matching tab exists yet. Items are loaded only for
        // a known tab.
        _state.update { it.copy(memorySelectedTab = key, memoryError = null) }
        val spec = _state.value.memoryTabs.firstOrNull { it.key == key } ?: return
        viewModelScope.launch { loadMemoryItems(spec) }
    }

  /** 「记忆」页重拉当前 tab 的数据 */
  fun refreshMemory() {
    // 分类表还没拉到（首拉失败，面板提示点「刷新」重试）：重拉分类表。
    if (!_state.value.memoryTabsLoaded && !_state.value.memoryLoading) return ensureMemoryLoaded()
    val key = _state.value.memorySelectedTab ?: return
    val spec = _state.value.memoryTabs.firstOrNull { it.key == key } ?: return
    // A refresh is dropped while another memory load runs, which stops a refresh from racing the
    // taxonomy load.
    if (_state.value.memoryLoading) return
    viewModelScope.launch { loadMemoryItems(spec) }
  }

  private suspend fun loadMemoryItems(spec: MemoryTabSpec) {
    _state.update { it.copy(memoryLoading = true, memoryError = null) }
    // A tab without its own limit asks for up to 500 entries.
    val limit = spec.limit ?: 500
    try {
      // Branches are tried in order: an overview tab loads nothing, a tab with a mode reads
      // grouped messages, a tab without types shows an empty list, and the rest read active
      // records of the listed types.
      when {
        spec.overview == true -> {
          // 概览：不拉数据
          _state.update { it.copy(memoryLoading = false, memoryItems = emptyList()) }
        }
        spec.mode != null -> {
          val raw = session.api.request(
            "GET",
            "${AppConfig.baseUrl}/v1/api/memory/messages?mode=${enc(spec.mode)}&limit=$limit",
          )
          session.api.requireOk(raw)
          val obj = dxJson.parseToJsonElement(raw.body).jsonObject
          val payload = (obj["data"] as? JsonObject) ?: obj
          val resp = dxJson.decodeFromJsonElement(
            MemoryMessagesResponse.serializer(),
            payload,
          )
          // Messages are grouped into items with the tab key before they are shown.
          val groups = groupMessagesIntoItems(resp.messages, spec.key)
          _state.update { it.copy(memoryLoading = false, memoryItems = groups) }
        }
        spec.types.isNullOrEmpty() -> {
          _state.update { it.copy(memoryLoading = false, memoryItems = emptyList()) }
        }
        else -> {
          // Types are joined with commas and encoded as one query value. For example types a and b
          // are sent as "a%2Cb".
          val types = spec.types.joinToString(",")
          val raw = session.api.request(
            "GET",
            "${AppConfig.baseUrl}/v1/api/memory/records?types=${enc(types)}&status=active&limit=$limit",
          )
          session.api.requireOk(raw)
          val obj = dxJson.parseToJsonElement(raw.body).jsonObject
          val payload = (obj["data"] as? JsonObject) ?: obj
          val resp = dxJson.decodeFromJsonElement(
            MemoryRecordsResponse.serializer(),
            payload,
          )
          _state.update { it.copy(memoryLoading = false, memoryItems = resp.items) }
        }
      }
    } catch (e: Exception) {
      // On failure the list is emptied, so the items of another tab are never shown under this
      // one.
      _state.update {
        it.copy(
          memoryLoading = false,
          memoryItems = emptyList(),
          memoryError = describeMemoryFailure(e.message),
        )
      }
    }
  }

  private fun describeMemoryFailure(raw: String?): String =
    when {
      // Only the error text decides the message: one containing "401" or the not-signed-in phrase
      // asks the user to sign in. Anything else, including a null message, is reported as a
      // connection failure.
      raw?.contains("401") == true || raw?.contains("未登录") == true ->
        "需登录后才能读记忆"
      else -> "连不上服务器"
    }

  /**
   * URLEncoder uses form encoding, which turns spaces into "+". Replacing them keeps spaces as %20
   * in query values. Example: "a b/c" becomes "a%20b%2Fc".
   */
  private fun enc(p: String): String =
    URLEncoder.encode(p, "UTF-8").replace("+", "%20")

  /** 打开记忆详情 */
  fun openMemoryDetail(item: TeamMemory) {
    _state.update { it.copy(memoryDetail = item) }
  }

  fun closeMemoryDetail() {
    _state.update { it.copy(memoryDetail = null) }
  }
}
