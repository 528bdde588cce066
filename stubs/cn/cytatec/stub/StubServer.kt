// 本地替身后端（stand-in for the app's backend）：只供测试与本地启动使用，不是产品代码。
// 用 okhttp 的 MockWebServer 在 127.0.0.1 上回答 app 的每个接口，状态全在内存里。
package cn.cytatec.stub

import java.io.File
import java.net.InetAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.Json
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

/**
 * 替身后端。[cloudRoot] 是云空间（cloud-ws）对应的磁盘目录；其余参数是测试可改的设置。
 * 先 [start]，再读 [baseUrl] / [updateBase]，交给 AppConfig.setBaseUrl / setUpdateBase。
 */
class StubServer(
    val cloudRoot: File,
    /** 更新清单：版本号须高于 app 的 BuildConfig.VERSION_CODE（24）才算有更新。 */
    var versionCode: Int = 25,
    var versionName: String = "0.3.1-stub",
    var forced: Boolean = false,
    var changelog: String = "替身服务提供的更新包（仅供测试）",
    var packageSize: Int = 256 * 1024,
    /** 访客每日免费次数、轻型组每日次数与总次数的上限。 */
    var guestFreeDailyMax: Int = 25,
    var guestLightDailyMax: Int = 10,
    var guestLightTotalMax: Int = 30,
    var inviteCodes: List<String> = listOf("STUB2025", "INVITE01"),
    var models: List<JsonObject> = DEFAULT_MODELS,
    var customModels: List<JsonObject> = DEFAULT_CUSTOM_MODELS,
    var workgroups: List<JsonObject> = DEFAULT_WORKGROUPS,
    var memoryRecords: List<JsonObject> = DEFAULT_MEMORY_RECORDS,
    var systemUpdates: List<JsonObject> = DEFAULT_SYSTEM_UPDATES,
    var accessTtlSeconds: Long = 3600,
    /** 接下来这么多次访客开通答 503（试开通失败的提示）。 */
    var guestProvisionFailures: Int = 0,
    /** 每个账号开户时的额度，钱包余额 = 它减去 save-round 算出的用量。 */
    var initialCredits: Double = 1000.0,
    /** 为 true 时每个请求打一行日志。 */
    var verbose: Boolean = false,
    /** 接下来的 save-round 依次答这些状态码（不保存）；取完后照常保存。 */
    val saveRoundFailures: MutableList<Int> = mutableListOf(),
) {
    private val server = MockWebServer()
    internal val lock = Any()
    private var port = -1
    internal val auth = StubAuth(this)
    private val store = StubStore(this)
    private val streams = StubStreams(this)

    val baseUrl: String
        get() {
            check(port > 0) { "先调用 start()" }
            return "http://127.0.0.1:$port"
        }
    val updateBase: String get() = "$baseUrl/update"

    fun start(port: Int = 0) {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = handle(request)
        }
        server.start(InetAddress.getByName("127.0.0.1"), port)
        this.port = server.port
    }

    fun shutdown() = server.shutdown()

    /** 为某手机号"发出"的短信验证码。 */
    fun smsCode(phone: String): String? = synchronized(lock) { auth.smsCode(phone) }

    /** 收到的反馈内容，按先后。 */
    fun feedback(): List<String> = synchronized(lock) { store.feedback.toList() }

    /** 模型配置：按模型（含自定义模型）的 id 或 model_id 找，也可按工组 id / type 找其 agentModelId 指向的模型。 */
    fun configFor(key: String): JsonObject? {
        fun model(k: String) = (models + customModels).firstOrNull { it.str("id") == k || it.str("model_id") == k }
        if (key.isBlank()) return null
        return model(key) ?: workgroups.firstOrNull { it.str("id") == key || it.str("type") == key }?.str("agentModelId")?.let(::model)
    }

    private fun handle(rec: RecordedRequest): MockResponse {
        // MockWebServer 会记下每个请求；这里不用，随手清掉以免常驻时越积越多。
        while (server.takeRequest(0, TimeUnit.MILLISECONDS) != null) Unit
        val res = try {
            synchronized(lock) { route(StubRequest(rec)) }
        } catch (e: StubError) {
            errorResponse(e)
        } catch (e: Exception) {
            e.printStackTrace()
            errorResponse(StubError(500, 500, "替身服务内部错误：${e.message}"))
        }
        if (verbose) println("[stub] ${rec.method} ${rec.path} -> ${res.status.substringAfter(' ').substringBefore(' ')}")
        return res
    }

    private fun route(r: StubRequest): MockResponse {
        val p = r.path
        // 不需要登录的接口
        when ("${r.method} $p") {
            "GET /update/app.json" -> return jsonResponse(200, obj(
                "versionCode" to versionCode, "versionName" to versionName, "changelog" to changelog,
                "size" to packageSize, "url" to packageName(), "forced" to forced,
            ))
            "GET /update/${packageName()}" -> return MockResponse()
                .setHeader("Content-Type", "application/vnd.android.package-archive")
                .setBody(Buffer().write(ByteArray(packageSize) { (it * 31 + 7).toByte() }))
            "GET /api/avatar-pool" -> return data(obj("pool" to AVATAR_POOL))
            "GET /api/system-updates" -> return data(obj("updates" to systemUpdates))
            "POST /v1/api/auth/logout" -> { auth.logout(r.header("Authorization")); return data(obj("ok" to true)) }
            "POST /v1/api/guest/provision" -> {
                // Provisioning answers 503 only while this test-set counter is above zero. Each
                // refused request uses up one, and after that guests are provisioned as usual.
                if (guestProvisionFailures > 0) { guestProvisionFailures--; fail(503, "访客开通暂不可用") }
                return data(auth.provision(r.header("X-Guest-Id"), r.header("X-Device-Id")))
            }
        }
        if (r.method == "POST" && p.startsWith("/v1/api/auth/")) return data(auth.open(p.removePrefix("/v1/api/auth/"), r.json, r.header("X-Device-Id")))
        if (r.method == "GET" && p.startsWith("/api/uploads/")) return store.upload(p.substringAfterLast('/'))

        // 以下都要 Bearer
        val s = auth.sessionOf(r.header("Authorization"))
        val u = s.user
        return when ("${r.method} $p") {
            "GET /api/asr/stream" -> MockResponse().withWebSocketUpgrade(AsrListener())
            "POST /v1/api/agent/turn" -> streams.chatTurn(s, r.json)
            "POST /v1/api/meeting/turn" -> streams.meetingTurn(r.json)
            "POST /api/tts/synthesize" -> streams.tts(r.json)
            "POST /v1/api/user/guest-turn" -> data(auth.guestTurn(s, r.json))
            "GET /v1/api/user/profile" -> data(store.profile(u))
            "GET /v1/api/user/stats" -> data(store.stats(u))
            "GET /v1/api/wallet/state" -> data(store.wallet(u))
            "GET /v1/api/me/usage/summary" -> data(store.usage(u, r.query("days")?.toIntOrNull() ?: 30))
            "POST /v1/api/feedback/threads" -> data(store.addFeedback(r.json))
            "GET /v1/api/user/models" -> data(obj("models" to models))
            "GET /v1/api/user/custom-models/enabled" -> data(obj("models" to customModels))
            "GET /v1/api/user/workgroups" -> data(obj("workgroups" to workgroups))
            "GET /v1/api/conversation/list" -> data(store.list(u))
            "POST /v1/api/conversation/quick-start" -> data(store.quickStart(u, r.json))
            "POST /v1/api/conversation/save-round" ->
                saveRoundFailures.removeFirstOrNull()?.let { fail(it, "替身：本轮保存失败（HTTP $it）") } ?: data(store.saveRound(u, r.json))
            "POST /api/upload-image" -> data(store.uploadImage(r.json))
            "GET /api/cloud-ws/init" -> data(store.cloudInit())
            "GET /api/cloud-ws/list" -> data(store.cloudList(r.query("path")))
            "GET /api/cloud-ws/read" -> data(store.cloudRead(r.query("path")))
            "GET /v1/api/memory/taxonomy" -> data(obj("tabs" to MEMORY_TABS))
            "GET /v1/api/memory/records" -> data(store.memoryRecords(r.query("types"), r.query("status"), r.limit()))
            "GET /v1/api/memory/messages" -> data(store.memoryMessages(u, r.limit()))
            else -> routeWithId(r, u)
        }
    }

    /** 路径里带 id 的接口：model-config/{id}、conversation/{id}、conversation/{id}/messages。 */
    private fun routeWithId(r: StubRequest, u: StubUser): MockResponse {
        val seg = r.segments
        if (seg.size == 5 && seg.take(4) == listOf("v1", "api", "user", "model-config") && r.method == "GET") {
            val c = configFor(seg[4]) ?: fail(404, "模型配置不存在：${seg[4]}")
            return data(obj("id" to c.str("id"), "model_id" to c.str("model_id"), "name" to c.str("name")))
        }
        if (seg.size in 4..5 && seg.take(3) == listOf("v1", "api", "conversation")) {
            val id = seg[3]
            when {
                seg.size == 5 && seg[4] == "messages" && r.method == "GET" -> return data(store.messages(u, id))
                seg.size == 4 && r.method == "PUT" -> return data(store.update(u, id, r.json))
                seg.size == 4 && r.method == "DELETE" -> return data(store.delete(u, id))
            }
        }
        fail(404, "接口不存在：${r.method} ${r.path}")
    }

    private fun packageName() = "app-$versionCode.apk"
}

/** 一次请求：路径按段解码，body 只读一次。 */
class StubRequest(rec: RecordedRequest) {
    val method: String = rec.method.orEmpty()
    private val url = rec.requestUrl
    val segments: List<String> = url?.pathSegments.orEmpty().filter { it.isNotEmpty() }
    val path: String = "/" + segments.joinToString("/")
    private val headers = rec.headers
    private val body: String = rec.body.readUtf8()

    val json: JsonObject by lazy {
        if (body.isBlank()) JsonObject(emptyMap())
        else runCatching { Json.parseToJsonElement(body).jsonObject }.getOrElse { fail(400, "请求体不是 JSON 对象") }
    }

    fun header(name: String): String? = headers[name]
    fun query(name: String): String? = url?.queryParameter(name)
    fun limit(): Int = query("limit")?.toIntOrNull()?.coerceIn(1, 5000) ?: 500
}

/** 本地启动：参数依次为端口（默认 8787）与云空间目录（默认当前目录）；打印地址后一直运行。 */
fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toIntOrNull() ?: 8787
    val root = File(args.getOrNull(1) ?: ".").canonicalFile
    val stub = StubServer(root, verbose = true)
    stub.start(port)
    Runtime.getRuntime().addShutdownHook(Thread { stub.shutdown() })
    println("[stub] 替身后端：${stub.baseUrl}")
    println("[stub] 更新地址：${stub.updateBase}  云空间目录：${root.path}  邀请码：${stub.inviteCodes.joinToString()}")
    CountDownLatch(1).await()
}
