// 本地替身后端（stand-in for the app's backend）：只供测试与本地启动使用，不是产品代码。
// JSON 小工具、统一答复与启动时的默认数据。
package cn.cytatec.stub

import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import okhttp3.mockwebserver.MockResponse

/** 非 2xx 答复，线上为 `{"code": <int>, "message": "<text>"}`。 */
class StubError(val status: Int, val code: Int, override val message: String) : RuntimeException(message)

fun fail(status: Int, message: String, code: Int = status): Nothing = throw StubError(status, code, message)

/** Kotlin 值转 JSON；Map 中值为 null 的键略去。 */
fun toJson(v: Any?): JsonElement = when (v) {
    null -> JsonNull
    is JsonElement -> v
    is String -> JsonPrimitive(v)
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is Map<*, *> -> JsonObject(v.entries.filter { it.value != null }.associate { it.key.toString() to toJson(it.value) })
    is Iterable<*> -> JsonArray(v.map { toJson(it) })
    else -> JsonPrimitive(v.toString())
}

fun obj(vararg pairs: Pair<String, Any?>): JsonObject = toJson(mapOf(*pairs)) as JsonObject

fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.takeUnless { it is JsonNull }?.content
fun JsonObject.text(key: String): String = str(key).orEmpty()
fun JsonObject.bool(key: String): Boolean? = (this[key] as? JsonPrimitive)?.booleanOrNull
fun JsonObject.int(key: String): Int? = (this[key] as? JsonPrimitive)?.intOrNull
fun JsonObject.double(key: String): Double? = (this[key] as? JsonPrimitive)?.doubleOrNull
fun JsonObject.objects(key: String): List<JsonObject> = (this[key] as? JsonArray)?.mapNotNull { it as? JsonObject }.orEmpty()

fun jsonResponse(status: Int, body: JsonElement): MockResponse = MockResponse()
    .setResponseCode(status)
    .setHeader("Content-Type", "application/json; charset=utf-8")
    .setBody(body.toString())

/** 成功答复，包成 `{"data": {...}}`。 */
fun data(payload: JsonObject): MockResponse = jsonResponse(200, obj("data" to payload))

fun errorResponse(e: StubError): MockResponse = jsonResponse(e.status, obj("code" to e.code, "message" to e.message))

/** 本地时区、精确到秒的 ISO-8601 时间，如 2025-05-01T10:00:00+08:00。 */
fun isoTime(ms: Long): String = OffsetDateTime.ofInstant(Instant.ofEpochMilli(ms), ZoneId.systemDefault())
    .truncatedTo(ChronoUnit.SECONDS).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)

/** 按码点切成每段至多 [n] 个字符，不拆开代理对。 */
fun pieces(s: String, n: Int): List<String> {
    val cps = s.codePoints().toArray()
    return (cps.indices step n).map { i -> String(cps, i, minOf(n, cps.size - i)) }
}

private fun model(id: String, modelId: String, name: String, short: String, factor: Double) = obj(
    "id" to id, "model_id" to modelId, "name" to name, "short_name" to short,
    "provider" to "stub", "provider_name" to "本地替身", "context_window" to 32768, "credit_factor" to factor,
)

val DEFAULT_MODELS: List<JsonObject> = listOf(
    model("m-alpha", "alpha-1", "Alpha 1", "Alpha", 1.0),
    model("m-beta", "beta-2", "Beta 2 思考", "Beta 思考", 2.0),
    model("m-lite", "lite-1", "Lite 1", "Lite", 0.5),
)

val DEFAULT_CUSTOM_MODELS: List<JsonObject> = listOf(
    obj("id" to "cm-echo", "name" to "自定义回声", "provider" to "custom", "context_window" to 8192),
)

private fun workgroup(id: String, name: String, type: String, agent: String) =
    obj("id" to id, "name" to name, "workgroup_id" to "wg-$id", "type" to type, "agentModelId" to agent)

val DEFAULT_WORKGROUPS: List<JsonObject> = listOf(
    workgroup("free", "免费组", "free", "m-lite"),
    workgroup("editor", "轻型组", "editor", "m-alpha"),
    workgroup("standard", "标准组", "standard", "m-beta"),
    workgroup("solo", "单模型", "single", "m-alpha"),
)

private fun memory(id: String, type: String, title: String, content: String, pinned: Int) = obj(
    "id" to id, "memory_type" to type, "title" to title, "content" to content, "content_type" to "markdown",
    "tags" to "[\"示例\"]", "pinned" to pinned, "status" to "active",
    "created_at" to "2025-01-02T09:00:00+08:00", "updated_at" to "2025-01-03T18:30:00+08:00",
)

val DEFAULT_MEMORY_RECORDS: List<JsonObject> = listOf(
    memory("mem-1", "fact", "项目代号", "本地替身服务里的示例记忆：项目代号为 DX。", 1),
    memory("mem-2", "preference", "回复风格", "偏好简洁的中文回复，先给结论。", 0),
    memory("mem-3", "decision", "发布节奏", "每两周发一个小版本。", 0),
)

/** 记忆分类：概览、两个记录页（按 types）、一个对话页（按 mode）。 */
val MEMORY_TABS: List<JsonObject> = listOf(
    obj("key" to "overview", "label" to "概览", "overview" to true),
    obj("key" to "knowledge", "label" to "知识", "types" to listOf("fact", "decision")),
    obj("key" to "prefs", "label" to "偏好", "types" to listOf("preference")),
    obj("key" to "chats", "label" to "对话", "mode" to "recent", "limit" to 200),
)

val DEFAULT_SYSTEM_UPDATES: List<JsonObject> = listOf(
    obj("version" to "0.3.0", "title" to "新增会议模式", "release_date" to "2025-04-20"),
    obj("version" to "0.3.0-p23", "title" to "语音输入与朗读", "release_date" to "2025-05-10"),
)

private fun svgAvatar(fill: String, inner: String) =
    "data:image/svg+xml;utf8,<svg xmlns='http://www.w3.org/2000/svg' viewBox='0 0 64 64'>" +
        "<circle cx='32' cy='32' r='32' fill='%23$fill'/>$inner</svg>"

/** 头像池占位：几枚纯色 SVG。 */
val AVATAR_POOL: List<JsonObject> = listOf(
    obj("name" to "sun", "label" to "太阳", "dataUrl" to svgAvatar("ffb300", "<circle cx='32' cy='32' r='14' fill='%23fff59d'/>")),
    obj("name" to "sea", "label" to "海", "dataUrl" to svgAvatar("1e88e5", "<rect x='12' y='36' width='40' height='8' rx='4' fill='%23bbdefb'/>")),
    obj("name" to "leaf", "label" to "叶", "dataUrl" to svgAvatar("43a047", "<ellipse cx='32' cy='32' rx='10' ry='18' fill='%23c8e6c9'/>")),
    obj("name" to "rose", "label" to "玫瑰", "dataUrl" to svgAvatar("d81b60", "<circle cx='32' cy='32' r='10' fill='%23f8bbd0'/>")),
)
