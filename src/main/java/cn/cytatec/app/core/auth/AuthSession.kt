/*
 * Holds the app's sign-in state (tokens, guest flag, profile, guest quota and the message shown
 * after a forced sign-out) and shares it with two lazily built network clients through lambdas.
 * Those clients read the current values on every call. Email login, phone registration followed by
 * login, and guest provisioning each save tokens through tokenStore before updating the in-memory
 * flags. The clients call renewToken, which runs one refresh at a time under a mutex. Rejected
 * refreshes and the kicked callback both end in localSignOut, which clears storage and notifies
 * onSignedOut.
 */
package cn.cytatec.app.core.auth

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import cn.cytatec.app.core.net.ApiClient
import cn.cytatec.app.core.net.ApiException
import cn.cytatec.app.core.net.StreamApi
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.UUID

class AuthSession(context: Context) {

    private val tokenStore = TokenStore(context)
    internal val deviceId = DeviceId.get(context)
    private val authApi = AuthApi()

    private val guestPrefs = context.applicationContext
        .getSharedPreferences("dx_guest", Context.MODE_PRIVATE)
    /**
     * Created once and kept in the dx_guest prefs. Sign-out and invalidateGuestToken only remove
     * the guest flag, so the same id is sent on every later guest provisioning and registration.
     */
    val guestId: String = run {
        val existing = guestPrefs.getString(KEY_GUEST_ID, null)
        if (!existing.isNullOrBlank()) {
            existing
        } else {
            val created = "guest-" + UUID.randomUUID().toString().replace("-", "")
            guestPrefs.edit().putString(KEY_GUEST_ID, created).apply()
            created
        }
    }

    /**
     * Starts from the stored token. Login, refresh, guest provisioning and both clearing methods
     * change it afterwards.
     */
    var accessToken: String? = tokenStore.accessToken
        private set

    /**
     * Evaluated only once, at construction, from the stored token. Every method that later sets or
     * clears accessToken therefore sets this flag explicitly.
     */
    var isAuthenticated: Boolean = accessToken?.isNotBlank() == true
        private set

    /**
     * Restored from prefs, so a guest session survives a restart. markGuest sets it, while
     * markHuman, localSignOut and invalidateGuestToken remove it.
     */
    var isGuest: Boolean = guestPrefs.getBoolean(KEY_IS_GUEST, false)
        private set

    var user: SessionUser? = null
        private set

    /**
     * Besides forced sign-outs, ensureGuestToken stores its provisioning failure text here, and
     * mintGuestTurn reads it back. Only a successful login clears it; localSignOut leaves it so
     * the text can still be shown.
     */
    var kickedMessage: String? = null
        private set

    var guestQuota: GuestQuota? = null
        private set

    /** 本地登出（含被踢、续期失败）后回调，界面据此刷新。 */
    var onSignedOut: (() -> Unit)? = null

    /**
     * Codes 1003 and 4004 give the other-device text, and any other code clears the message; every
     * call signs out locally. renewToken also maps 8010 to the same text.
     */
    private val onKickedHandler: (Int) -> Unit = { code ->
        kickedMessage = if (code == 1003 || code == 4004) "已在其他设备登录" else null
        localSignOut()
    }

    /**
     * The lambdas read the properties at call time, so token changes and sign-outs after
     * construction are seen without rebuilding the client.
     */
    val api: ApiClient by lazy {
        ApiClient(
            accessToken = { accessToken },
            deviceId = { deviceId },
            isAuthenticated = { isAuthenticated },
            renew = { renewToken() },
            onKicked = onKickedHandler
        )
    }

    /**
     * Shares renewToken with ApiClient, so refreshes triggered by either client are serialized by
     * the same mutex.
     */
    val stream: StreamApi by lazy {
        StreamApi(
            accessTokenProvider = { accessToken },
            deviceIdProvider = { deviceId },
            isAuthedProvider = { isAuthenticated },
            onSessionRenew = { renewToken() },
            onKicked = onKickedHandler
        )
    }

    suspend fun login(email: String, password: String): AuthOutcome {
        return try {
            val result = authApi.login(email = email, password = password, deviceId = deviceId)
            // Tokens are persisted before the in-memory fields change, so renewToken and
            // ensureGuestToken, which read tokenStore, see the new pair.
            tokenStore.saveRotated(result.accessToken, result.refreshToken)
            accessToken = result.accessToken
            isAuthenticated = true
            markHuman()  // 登录成功 → 清除体验用户标记
            user = SessionUser(
                userId = result.user?.id.orEmpty(),
                displayName = result.user?.displayName ?: result.user?.email?.substringBefore('@').orEmpty(),
                role = result.user?.role.orEmpty(),
                avatar = result.user?.avatar.orEmpty()
            )
            kickedMessage = null
            AuthOutcome.Success
        } catch (e: ApiException) {
            // ApiException text is passed through as is; any other exception gets a prefixed
            // message, with the network-error text used when its message is null.
            AuthOutcome.Failure(e.message)
        } catch (e: Exception) {
            AuthOutcome.Failure("登录失败：${e.message ?: "网络异常"}")
        }
    }

    /**
     * Merges into the current profile: null or blank id, name and role keep the old values. Avatar
     * falls back only on null, so an empty string replaces it. With no current user, the missing
     * fields become empty strings.
     */
    fun applyProfile(id: String?, displayName: String?, role: String?, avatar: String?) {
        user = SessionUser(
            userId = id?.takeIf { it.isNotBlank() } ?: user?.userId.orEmpty(),
            displayName = displayName?.takeIf { it.isNotBlank() } ?: user?.displayName.orEmpty(),
            role = role?.takeIf { it.isNotBlank() } ?: user?.role.orEmpty(),
            avatar = avatar ?: user?.avatar.orEmpty()
        )
    }

    /**
     * Only calls the server and leaves tokens and session state untouched; the caller must log in
     * separately.
     */
    suspend fun register(email: String, password: String, displayName: String): AuthOutcome {
        return try {
            authApi.register(
                email = email,
                password = password,
                displayName = displayName,
                guestId = guestId
            )
            AuthOutcome.Success
        } catch (e: ApiException) {
            AuthOutcome.Failure(e.message)
        } catch (e: Exception) {
            AuthOutcome.Failure("注册失败：${e.message ?: "网络异常"}")
        }
    }

    /** 注册前校验邀请码 */
    suspend fun checkInviteCode(inviteCode: String): AuthOutcome {
        return try {
            authApi.checkInviteCode(inviteCode = inviteCode, deviceId = deviceId)
            AuthOutcome.Success
        } catch (e: ApiException) {
            // 后端错误信息原样透出
            AuthOutcome.Failure(e.message)
        } catch (e: Exception) {
            AuthOutcome.Failure("邀请码校验失败：${e.message ?: "网络异常"}")
        }
    }

    /** 发送注册验证码 */
    suspend fun sendRegisterCode(phone: String): AuthOutcome {
        return try {
            authApi.sendRegisterCode(phone = phone, deviceId = deviceId)
            AuthOutcome.Success
        } catch (e: ApiException) {
            // 后端错误信息原样透出
            AuthOutcome.Failure(e.message)
        } catch (e: Exception) {
            AuthOutcome.Failure("验证码发送失败：${e.message ?: "网络异常"}")
        }
    }

    /**
     * 手机号注册；注册成功后立即调用 [login] 建立会话。
     */
    suspend fun registerPhone(
        phone: String,
        code: String,
        displayName: String,
        password: String,
        inviteCode: String,
        avatar: String?
    ): AuthOutcome {
        try {
            // A blank invite code is sent as null rather than as an empty string.
            authApi.registerPhone(
                RegisterPhoneRequest(
                    phone = phone,
                    code = code,
                    displayName = displayName,
                    password = password,
                    inviteCode = inviteCode.ifBlank { null },
                    avatar = avatar,
                    guestId = guestId
                ),
                deviceId
            )
        } catch (e: ApiException) {
            return AuthOutcome.Failure(e.message)
        } catch (e: Exception) {
            return AuthOutcome.Failure("注册失败：${e.message ?: "网络异常"}")
        }
        // 注册成功后立即用手机号登录；登录失败时仍按注册成功返回。
        return when (login(phone, password)) {
            is AuthOutcome.Success -> AuthOutcome.Success
            is AuthOutcome.Failure -> AuthOutcome.Success
        }
    }

    suspend fun logout() {
        // The token is captured first because localSignOut nulls accessToken. Any server-side
        // logout failure is ignored, and the local sign-out always runs.
        val token = accessToken
        if (!token.isNullOrBlank()) {
            try {
                authApi.logout(token)
            } catch (_: Exception) {
            }
        }
        localSignOut()
    }

    /**
     * Clears tokens and all session fields but keeps guestId and kickedMessage. The callback runs
     * last, so listeners observe the cleared state.
     */
    fun localSignOut() {
        tokenStore.clear()
        accessToken = null
        isAuthenticated = false
        user = null
        isGuest = false
        guestQuota = null
        guestPrefs.edit().remove(KEY_IS_GUEST).apply()
        onSignedOut?.invoke()
    }

    /**
     * 建立游客会话：优先复用剩余有效期超过一分钟的 token，
     * 否则尝试用 refresh token 续签，再不行则开通游客。开通失败时记录提示信息并返回 null。
     */
    suspend fun ensureGuestToken(): String? {
        // Reads from storage, not from accessToken. For example, with exp 2000 s and a clock of
        // 1,900,000 ms, 100,000 ms remain and the token is reused; at 1,950,000 ms only 50,000
        // remain, so it falls through to refresh.
        val current = tokenStore.accessToken
        if (!current.isNullOrBlank() && tokenLeftMs(current) > 60_000) {
            isAuthenticated = true
            isGuest = true
            return current
        }
        val refresh = tokenStore.refreshToken
        // Any refresh failure is swallowed and falls through to a new provisioning. Unlike
        // renewToken, this path never signs out.
        if (!refresh.isNullOrBlank()) {
            try {
                val result = authApi.refresh(refreshToken = refresh, deviceId = deviceId)
                tokenStore.saveRotated(result.accessToken, result.refreshToken)
                accessToken = result.accessToken
                isAuthenticated = true
                markGuest()
                return result.accessToken
            } catch (_: Exception) {
            }
        }
        // Failures return null instead of throwing, with a user-facing message left in
        // kickedMessage.
        return try {
            val result = authApi.guestProvision(guestId = guestId, deviceId = deviceId)
            tokenStore.saveRotated(result.accessToken, result.refreshToken)
            accessToken = result.accessToken
            isAuthenticated = true
            markGuest()
            result.accessToken
        } catch (e: ApiException) {
            kickedMessage = guestFailMessage(e)
            null
        } catch (_: Exception) {
            kickedMessage = "网络连接不稳定，请检查网络后重试"
            null
        }
    }

    /**
     * 为本轮体验申请票据；无法取得游客 token 或服务端未下发票据时返回失败。
     */
    suspend fun mintGuestTurn(workgroup: GuestWorkgroup): Result<String> {
        // A null token becomes a failure carrying the provisioning message. Only ApiException is
        // caught after this point; other exceptions propagate to the caller.
        val token = ensureGuestToken() ?: return Result.failure(
            IllegalStateException(kickedMessage ?: "暂时无法开始体验，请稍后重试")
        )
        return try {
            val turn = authApi.guestTurn(
                accessToken = token,
                workgroup = workgroup
            )
            // The quota changes only when the server sends one; otherwise the previous value
            // stays.
            turn.quota?.let { guestQuota = it }
            if (turn.ticket.isNotBlank()) Result.success(turn.ticket)
            else Result.failure(IllegalStateException("服务端未下发体验票据"))
        } catch (e: ApiException) {
            Result.failure(e)
        }
    }

    /** 清掉本地会话，使下次 ensureGuestToken 重新开通游客。 */
    fun invalidateGuestToken() {
        // Unlike localSignOut, it keeps user, guestQuota and kickedMessage and does not fire
        // onSignedOut.
        tokenStore.clear()
        accessToken = null
        isAuthenticated = false
        isGuest = false
        guestPrefs.edit().remove(KEY_IS_GUEST).apply()
    }

    private fun markGuest() {
        isGuest = true
        guestPrefs.edit().putBoolean(KEY_IS_GUEST, true).apply()
    }

    private fun markHuman() {
        isGuest = false
        guestQuota = null
        guestPrefs.edit().remove(KEY_IS_GUEST).apply()
    }

    /**
     * Status 403 gives the rate-limit text, and any status of 500 or above gives the unavailable
     * text. Everything else gets the generic retry text.
     */
    private fun guestFailMessage(error: ApiException): String = when {
        error.status == 403 -> "验证失败过多，已临时限制，请稍后再试"
        error.status >= 500 -> "服务暂时不可用，请稍后重试"
        else -> "暂时无法开始体验，请稍后重试"
    }

    /**
     * Takes the second dot-separated segment, maps the URL-safe characters to the standard Base64
     * alphabet, decodes it and extracts exp in seconds with a regex. A missing segment or a decode
     * error gives 0. A missing exp gives a large negative value. Either way the token counts as
     * expired.
     */
    private fun tokenLeftMs(token: String): Long = try {
        val part = token.split(".").getOrNull(1) ?: return 0L
        val padded = part.replace('-', '+').replace('_', '/')
        val payload = String(Base64.decode(padded, Base64.DEFAULT))
        val exp = Regex("\"exp\"\\s*:\\s*(\\d+)").find(payload)?.groupValues?.get(1)?.toLongOrNull() ?: 0L
        exp * 1000 - System.currentTimeMillis()
    } catch (_: Exception) {
        0L
    }

    /**
     * 续签 access token：加锁串行执行，并与加锁前的 token 比对。
     * - 存储中已有不同的新 token → 说明其他请求已续签，直接返回；
     * - 否则用 refresh token 续签并落盘；401/403 时登出，其他异常不登出。
     */
    private val refreshMutex = Mutex()

    internal suspend fun renewToken(): String? {
        // The snapshot is taken before waiting on the lock. If two requests fail with token A and
        // the first refreshes to B, the second then finds B ≠ A in storage and returns B without
        // another refresh call.
        val badToken = accessToken  // 加锁前的 token 快照
        return refreshMutex.withLock {
            val latest = tokenStore.accessToken
            if (!latest.isNullOrBlank() && latest != badToken) {
                accessToken = latest
                isAuthenticated = true
                return@withLock latest
            }
            val refresh = tokenStore.refreshToken
            // With no refresh token there is nothing to renew. It returns null without signing
            // out.
            if (refresh.isNullOrBlank()) return@withLock null
            try {
                val result = authApi.refresh(refreshToken = refresh, deviceId = deviceId)
                tokenStore.saveRotated(result.accessToken, result.refreshToken)
                accessToken = result.accessToken
                isAuthenticated = true
                result.accessToken
            } catch (e: ApiException) {
                if (e.status == 401 || e.status == 403) {
                    // On a 401 or 403, codes 4004, 1003 and 8010 set the other-device text, and
                    // any other code clears the message before signing out.
                    kickedMessage = when (e.code) {
                        4004, 1003, 8010 -> "已在其他设备登录"
                        else -> null
                    }
                    localSignOut()
                }
                null
            } catch (_: Exception) {
                null
            }
        }
    }

    companion object {
        /**
         * Keys within the dx_guest prefs file: the persisted guest id and the guest-session flag.
         */
        private const val KEY_GUEST_ID = "guest_id"
        private const val KEY_IS_GUEST = "is_guest"
    }
}
