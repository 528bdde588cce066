// 本地替身后端（stand-in for the app's backend）：只供测试与本地启动使用，不是产品代码。
// 账号、令牌、短信验证码、访客与体验票据，全在内存里。
package cn.cytatec.stub

import java.time.LocalDate
import java.util.Base64
import java.util.UUID
import kotlin.random.Random
import kotlinx.serialization.json.JsonObject

class StubUser(
    val id: String,
    val displayName: String,
    val email: String?,
    val phone: String?,
    val password: String?,
    val avatar: String,
    /** 访客账号的 X-Guest-Id；正式账号为 null。 */
    val guestId: String?,
    val createdAt: Long = System.currentTimeMillis(),
) {
    val isGuest: Boolean get() = password == null
}

/** 一台设备上的一次登录：令牌轮换时原地换新。 */
class StubSession(val user: StubUser, val deviceId: String) {
    var access = ""
    var refresh = ""
    var accessExp = 0L
    var refreshExp = 0L
    /** 同账号在别的设备登录后为 true：令牌仍认得，但一律答 4004。 */
    var kicked = false
}

private class GuestUse(var day: LocalDate, var free: Int = 0, var lightDay: Int = 0, var lightTotal: Int = 0)

class StubAuth(private val server: StubServer) {
    val users = mutableListOf<StubUser>()
    private val sessions = mutableListOf<StubSession>()
    private val smsCodes = HashMap<String, String>()
    private val tickets = HashMap<String, Pair<StubUser, String>>()
    private val guestUse = HashMap<String, GuestUse>()

    fun smsCode(phone: String): String? = smsCodes[phone]

    /** POST /v1/api/auth/{name}（logout 除外），不需要 Bearer。 */
    fun open(name: String, b: JsonObject, deviceHeader: String?): JsonObject = when (name) {
        "login" -> login(b, b.str("device_id") ?: deviceHeader.orEmpty())
        "register" -> register(b)
        "check-invite-code" -> { checkInvite(b.str("invite_code")); obj("ok" to true) }
        "sms/send-code" -> sendCode(b.text("phone").trim())
        "register-phone" -> registerPhone(b)
        "refresh" -> refresh(b.str("refreshToken") ?: b.text("refresh_token"))
        else -> fail(404, "接口不存在：auth/$name")
    }

    private fun login(b: JsonObject, deviceId: String): JsonObject {
        val key = b.text("email").trim()
        val u = users.firstOrNull {
            !it.isGuest && (it.displayName == key || it.phone == key || it.email.equals(key, ignoreCase = true))
        }
        if (u == null || u.password != b.text("password")) fail(401, "账号或密码错误", 1001)
        // 同账号在另一台设备登录：旧设备上的令牌作废，之后答 4004。
        sessions.filter { it.user === u && it.deviceId != deviceId }.forEach { it.kicked = true }
        val s = issue(StubSession(u, deviceId))
        return obj(
            "accessToken" to s.access, "refreshToken" to s.refresh,
            "user" to obj("id" to u.id, "displayName" to u.displayName, "email" to u.email.orEmpty(), "role" to "user", "avatar" to u.avatar),
        )
    }

    private fun register(b: JsonObject): JsonObject {
        val email = b.text("email").trim()
        if (!email.contains('@')) fail(400, "邮箱格式不正确")
        if (b.text("password").isBlank()) fail(400, "密码不能为空")
        if (users.any { it.email.equals(email, ignoreCase = true) }) fail(409, "该邮箱已注册", 1105)
        val u = newUser(b.text("display_name").trim(), email, null, b.text("password"), "")
        return obj("ok" to true, "id" to u.id)
    }

    private fun checkInvite(code: String?) {
        if (code.isNullOrBlank() || code.trim() !in server.inviteCodes) fail(400, "邀请码无效或已失效", 1101)
    }

    private fun sendCode(phone: String): JsonObject {
        if (!Regex("^1[3-9]\\d{9}$").matches(phone)) fail(400, "请输入有效的中国大陆手机号")
        if (users.any { it.phone == phone }) fail(409, "该手机号已注册", 1103)
        val code = "%06d".format(Random.nextInt(1_000_000))
        smsCodes[phone] = code
        // 代替短信网关：验证码打印在日志里。
        println("[stub] 短信验证码 $phone -> $code")
        return obj("ok" to true)
    }

    private fun registerPhone(b: JsonObject): JsonObject {
        val phone = b.text("phone").trim()
        if (smsCodes[phone] == null || smsCodes[phone] != b.text("code").trim()) fail(400, "验证码错误或已过期", 1102)
        checkInvite(b.str("invite_code"))
        if (b.text("password").isBlank()) fail(400, "密码不能为空")
        if (users.any { it.phone == phone }) fail(409, "该手机号已注册", 1103)
        val u = newUser(b.text("display_name").trim(), null, phone, b.text("password"), b.text("avatar"))
        smsCodes.remove(phone)
        return obj("ok" to true, "id" to u.id)
    }

    private fun newUser(name: String, email: String?, phone: String?, password: String, avatar: String): StubUser {
        if (name.isBlank()) fail(400, "用户名不能为空")
        if (users.any { it.displayName == name }) fail(409, "用户名已被占用", 1104)
        return StubUser("u-" + UUID.randomUUID().toString().take(8), name, email, phone, password, avatar, null)
            .also { users += it }
    }

    /** 用 refresh token 换一对新令牌；旧的两枚随即失效。 */
    private fun refresh(token: String): JsonObject {
        val s = sessions.firstOrNull { it.refresh == token && token.isNotBlank() } ?: fail(401, "登录已失效，请重新登录")
        if (s.kicked) fail(401, "账号已在其他设备登录", 4004)
        if (s.refreshExp < System.currentTimeMillis()) fail(401, "登录已失效，请重新登录")
        issue(s)
        return obj("accessToken" to s.access, "refreshToken" to s.refresh)
    }

    fun logout(authorization: String?) {
        val token = authorization?.removePrefix("Bearer ")?.trim()
        sessions.removeAll { it.access == token }
    }

    /** POST /v1/api/guest/provision：同一 X-Guest-Id 始终是同一个访客（配额随之）。 */
    fun provision(guestId: String?, deviceId: String?): JsonObject {
        if (guestId.isNullOrBlank()) fail(400, "缺少 X-Guest-Id")
        val u = users.firstOrNull { it.guestId == guestId }
            ?: StubUser("g-" + UUID.randomUUID().toString().take(8), "访客" + guestId.takeLast(4), null, null, null, "", guestId)
                .also { users += it }
        val s = issue(StubSession(u, deviceId.orEmpty()))
        return obj("accessToken" to s.access, "refreshToken" to s.refresh)
    }

    /** 带 Bearer 的调用：过期或不认得答 401（code 401），被别的设备顶掉答 401（code 4004）。 */
    fun sessionOf(authorization: String?): StubSession {
        val token = authorization?.removePrefix("Bearer ")?.trim()
        if (token.isNullOrBlank()) fail(401, "请先登录")
        val s = sessions.firstOrNull { it.access == token } ?: fail(401, "登录已失效，请重新登录")
        if (s.kicked) fail(401, "账号已在其他设备登录", 4004)
        if (s.accessExp < System.currentTimeMillis()) fail(401, "登录已过期，请重新登录")
        return s
    }

    fun activeSessions(u: StubUser): Int =
        sessions.count { it.user === u && !it.kicked && it.refreshExp > System.currentTimeMillis() }

    /** POST /v1/api/user/guest-turn：发一张一次性票据并计入配额，超出当日上限答 403。 */
    fun guestTurn(s: StubSession, b: JsonObject): JsonObject {
        if (!s.user.isGuest) fail(403, "体验票据仅供访客使用")
        val workgroup = if (b.str("workgroup") == "editor") "editor" else "free"
        val use = use(s.user)
        if (workgroup == "editor") {
            if (use.lightTotal >= server.guestLightTotalMax) fail(403, "轻型组体验次数已用完，请登录后继续", 1201)
            if (use.lightDay >= server.guestLightDailyMax) fail(403, "今日轻型组体验次数已用完，请明天再来或登录", 1201)
            use.lightDay++
            use.lightTotal++
        } else {
            if (use.free >= server.guestFreeDailyMax) fail(403, "今日免费体验次数已用完，请明天再来或登录", 1201)
            use.free++
        }
        val ticket = "t-" + UUID.randomUUID()
        tickets[ticket] = s.user to workgroup
        return obj("ticket" to ticket, "quota" to quota(s.user))
    }

    /** 取走一张票据；票据不存在、已用过或不属于此访客时返回 null。 */
    fun useTicket(u: StubUser, ticket: String?): String? {
        val t = tickets[ticket.orEmpty()] ?: return null
        if (t.first !== u) return null
        tickets.remove(ticket)
        return t.second
    }

    /** GuestQuota：各项为剩余次数，*_max 为上限。 */
    private fun quota(u: StubUser): JsonObject {
        val use = use(u)
        return obj(
            "free_daily" to (server.guestFreeDailyMax - use.free).coerceAtLeast(0),
            "light_total" to (server.guestLightTotalMax - use.lightTotal).coerceAtLeast(0),
            "light_daily" to (server.guestLightDailyMax - use.lightDay).coerceAtLeast(0),
            "free_daily_max" to server.guestFreeDailyMax,
            "light_total_max" to server.guestLightTotalMax,
            "light_daily_max" to server.guestLightDailyMax,
        )
    }

    private fun use(u: StubUser): GuestUse {
        val today = LocalDate.now()
        val use = guestUse.getOrPut(u.id) { GuestUse(today) }
        if (use.day != today) { use.day = today; use.free = 0; use.lightDay = 0 }
        return use
    }

    /** 给会话发一对新令牌（JWT 形：header.payload.sig，payload 带 sub 与 exp 秒）。 */
    private fun issue(s: StubSession): StubSession {
        val now = System.currentTimeMillis()
        s.accessExp = now + server.accessTtlSeconds * 1000
        s.refreshExp = now + REFRESH_TTL_MS
        s.access = token(s.user.id, s.accessExp, "access")
        s.refresh = token(s.user.id, s.refreshExp, "refresh")
        if (s !in sessions) sessions += s
        return s
    }

    private fun token(sub: String, expMs: Long, kind: String): String {
        val enc = Base64.getUrlEncoder().withoutPadding()
        fun b64(s: String) = enc.encodeToString(s.toByteArray())
        // 把 payload 补到 3 的倍数字节，base64 后不需要 '=' 填充。
        var payload = """{"sub":"$sub","exp":${expMs / 1000},"typ":"$kind","jti":"${UUID.randomUUID()}"}"""
        while (payload.length % 3 != 0) payload += " "
        // The third part is a random UUID, not the HMAC-SHA256 over header and payload that an
        // HS256 JWT carries; the stub recognises tokens only by string match against its sessions.
        return b64("""{"alg":"HS256","typ":"JWT"}""") + "." + b64(payload) + "." + b64(UUID.randomUUID().toString())
    }

    private companion object {
        const val REFRESH_TTL_MS = 30L * 24 * 3600 * 1000
    }
}
