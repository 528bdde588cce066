// 本地替身后端（stand-in for the app's backend）：只供测试与本地启动使用，不是产品代码。
// 每个账号的会话与消息、用量、反馈、上传的图片、云空间目录（磁盘上的文件夹）与记忆。
package cn.cytatec.stub

import java.io.File
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import kotlin.math.roundToLong
import kotlinx.serialization.json.JsonObject
import okhttp3.mockwebserver.MockResponse
import okio.Buffer

class StubMessage(val role: String, val content: String, val at: Long)

class StubConversation(val id: String, var title: String, var nature: String, val createdAt: Long) {
    var pinned = false
    var updatedAt = createdAt
    val messages = mutableListOf<StubMessage>()
}

private class StubRound(val at: Long, val credits: Double)

class StubStore(private val server: StubServer) {
    private val conversations = HashMap<String, LinkedHashMap<String, StubConversation>>()
    private val rounds = HashMap<String, MutableList<StubRound>>()
    private val uploads = HashMap<String, Pair<String, ByteArray>>()
    val feedback = mutableListOf<String>()

    private fun convs(u: StubUser) = conversations.getOrPut(u.id) { LinkedHashMap() }

    private fun conv(u: StubUser, id: String) = convs(u)[id] ?: fail(404, "会话不存在或不属于当前账号")

    // ---------- 会话 ----------

    fun list(u: StubUser): JsonObject = obj(
        "conversations" to convs(u).values
            .sortedWith(compareByDescending<StubConversation> { it.pinned }.thenByDescending { it.updatedAt })
            .map {
                obj(
                    "id" to it.id, "title" to it.title, "nature" to it.nature, "message_count" to it.messages.size,
                    "pinned" to if (it.pinned) 1 else 0, "updated_at" to isoTime(it.updatedAt),
                )
            },
    )

    /** 消息最新在前。 */
    fun messages(u: StubUser, id: String): JsonObject = obj(
        "messages" to conv(u, id).messages.asReversed().map {
            obj("role" to it.role, "content" to it.content, "created_at" to isoTime(it.at))
        },
    )

    fun update(u: StubUser, id: String, b: JsonObject): JsonObject {
        val c = conv(u, id)
        val pinned = b.bool("pinned")
        val title = b.str("title")?.trim()
        if (pinned == null && title.isNullOrEmpty()) fail(400, "没有可更新的字段")
        pinned?.let { c.pinned = it }
        title?.takeIf { it.isNotEmpty() }?.let { c.title = it }
        return obj("ok" to true)
    }

    fun delete(u: StubUser, id: String): JsonObject {
        convs(u).remove(id) ?: fail(404, "会话不存在或不属于当前账号")
        return obj("ok" to true)
    }

    /** 首条消息发出时建会话（已有则保留），标题取首条内容。 */
    fun quickStart(u: StubUser, b: JsonObject): JsonObject {
        val c = open(u, b)
        return obj("ok" to true, "conversation_id" to c.id)
    }

    /** 记下一轮问答（会话不存在时新建），并按字数与模型倍率计用量。 */
    fun saveRound(u: StubUser, b: JsonObject): JsonObject {
        val c = open(u, b)
        val now = System.currentTimeMillis()
        val user = b.text("user_content")
        val assistant = b.text("assistant_content")
        c.messages += StubMessage("user", user, now)
        c.messages += StubMessage("assistant", assistant, now)
        c.updatedAt = now
        val factor = b.str("model_id")?.let { server.configFor(it) }?.double("credit_factor") ?: 1.0
        val credits = ((user.length + assistant.length) / 100.0 * factor * 100).roundToLong() / 100.0
        rounds.getOrPut(u.id) { mutableListOf() } += StubRound(now, credits.coerceAtLeast(0.01))
        return obj("ok" to true, "conversation_id" to c.id, "credits" to credits)
    }

    private fun open(u: StubUser, b: JsonObject): StubConversation {
        val id = b.text("conversation_id").trim()
        if (id.isEmpty()) fail(400, "缺少 conversation_id")
        return convs(u).getOrPut(id) {
            val first = b.text("user_content").trim().lineSequence().firstOrNull().orEmpty()
            StubConversation(id, first.take(30).ifBlank { "新对话" }, b.str("nature") ?: "chat", System.currentTimeMillis())
        }
    }

    // ---------- 账号控制台 ----------

    private fun used(u: StubUser, sinceMs: Long = 0) =
        rounds[u.id].orEmpty().filter { it.at >= sinceMs }.sumOf { it.credits }

    fun wallet(u: StubUser): JsonObject {
        val balance = ((server.initialCredits - used(u)) * 100).roundToLong() / 100.0
        return obj(
            "balance" to balance,
            "batches" to listOf(
                obj("batch_id" to "welcome-${u.id}", "credits_remaining" to balance, "expires_at" to isoTime(u.createdAt + YEAR_MS)),
            ),
        )
    }

    fun usage(u: StubUser, days: Int): JsonObject {
        val since = System.currentTimeMillis() - days * DAY_MS
        return obj("total_credits" to (used(u, since) * 100).roundToLong() / 100.0, "days" to days)
    }

    fun stats(u: StubUser): JsonObject = obj(
        "activeSessions" to server.auth.activeSessions(u),
        "conversations" to convs(u).size,
        "messages" to convs(u).values.sumOf { it.messages.size },
    )

    fun profile(u: StubUser): JsonObject = obj(
        "id" to u.id, "display_name" to u.displayName, "nickname" to u.displayName,
        "role" to if (u.isGuest) "guest" else "user", "avatar" to u.avatar,
    )

    fun addFeedback(b: JsonObject): JsonObject {
        val content = b.text("content").trim()
        if (content.isEmpty()) fail(400, "反馈内容不能为空")
        feedback += content
        return obj("ok" to true, "id" to "fb-${feedback.size}")
    }

    // ---------- 图片上传 ----------

    /** 存下 base64 解码后的字节，答 {id, url}；url 即 GET 取回的地址。 */
    fun uploadImage(b: JsonObject): JsonObject {
        val bytes = runCatching { Base64.getMimeDecoder().decode(b.text("imageBase64")) }.getOrNull()
        if (bytes == null || bytes.isEmpty()) fail(400, "图片内容为空或不是 base64")
        val mime = b.str("mimeType")?.takeIf { it.startsWith("image/") } ?: "image/jpeg"
        val name = UUID.randomUUID().toString().replace("-", "").take(16) + "." + mime.substringAfter('/').substringBefore('+')
        uploads[name] = mime to bytes
        return obj("id" to "uploads/$name", "url" to "${server.baseUrl}/api/uploads/$name")
    }

    fun upload(name: String): MockResponse {
        val (mime, bytes) = uploads[name] ?: fail(404, "图片不存在")
        return MockResponse().setHeader("Content-Type", mime).setBody(Buffer().write(bytes))
    }

    // ---------- 云空间：cloudRoot 下的真实文件 ----------

    private val root: File get() = server.cloudRoot.canonicalFile

    /** 相对路径按根目录解析，绝对路径须落在根目录内。 */
    private fun resolve(path: String?): File {
        val p = path.orEmpty()
        val f = (if (File(p).isAbsolute) File(p) else File(root, p)).canonicalFile
        if (f != root && !f.path.startsWith(root.path + File.separator)) fail(403, "路径不在云空间内")
        if (!f.exists()) fail(404, "文件不存在：$p")
        return f
    }

    fun cloudInit(): JsonObject = obj("ok" to root.isDirectory, "path" to root.path)

    fun cloudList(path: String?): JsonObject {
        val dir = resolve(path)
        if (!dir.isDirectory) fail(400, "不是目录：${dir.name}")
        val items = dir.listFiles().orEmpty()
            .sortedWith(compareBy<File>({ !it.isDirectory }, { it.name.lowercase() }))
            .map { obj("name" to it.name, "path" to it.path, "isDirectory" to it.isDirectory, "size" to if (it.isFile) it.length() else null) }
        return obj("items" to items)
    }

    fun cloudRead(path: String?): JsonObject {
        val f = resolve(path)
        if (!f.isFile) fail(400, "不是文件：${f.name}")
        val bytes = f.readBytes()
        val sha = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        return obj("content" to String(bytes, Charsets.UTF_8), "size" to bytes.size, "sha256" to sha)
    }

    // ---------- 记忆 ----------

    fun memoryRecords(types: String?, status: String?, limit: Int): JsonObject {
        val wanted = types.orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }.toSet()
        val hits = server.memoryRecords.filter { r ->
            (wanted.isEmpty() || r.text("memory_type") in wanted) &&
                (status.isNullOrBlank() || (r.str("status") ?: "active") == status)
        }
        return obj("items" to hits.take(limit), "total" to hits.size)
    }

    /** 已存会话的消息行：会话按最近更新在前，会话内按时间先后。 */
    fun memoryMessages(u: StubUser, limit: Int): JsonObject = obj(
        "messages" to convs(u).values.sortedByDescending { it.updatedAt }
            .flatMap { c -> c.messages.map { obj("session_id" to c.id, "role" to it.role, "content" to it.content, "created_at" to isoTime(it.at)) } }
            .take(limit),
    )

    private companion object {
        const val DAY_MS = 24L * 3600 * 1000
        const val YEAR_MS = 365 * DAY_MS
    }
}
