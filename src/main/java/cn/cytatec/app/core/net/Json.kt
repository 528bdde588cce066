package cn.cytatec.app.core.net

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaType

/** 所有请求与响应共用的 Json：数据类都带默认值，缺键或多键都能解码。 */
val dxJson: Json = Json {
    ignoreUnknownKeys = true
    coerceInputValues = true
    explicitNulls = false
}

val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()

/** 响应体的 "data" 对象；没有包裹时即根对象。 */
fun dataObject(body: String): JsonObject {
    val root = dxJson.parseToJsonElement(body).jsonObject
    return (root["data"] as? JsonObject) ?: root
}

/**
 * 从错误响应体 `{"code": 4004, "message": "..."}` 取出 (code, message)；不是 JSON 时为 (null, "")。
 * 既可写作 `parseError(body)`，也可写作 `body.parseError()`。
 */
val parseError: String?.() -> Pair<Int?, String> = {
    runCatching {
        val obj = dxJson.parseToJsonElement(this.orEmpty()).jsonObject
        obj["code"]?.jsonPrimitive?.intOrNull to (obj["message"]?.jsonPrimitive?.content ?: "")
    }.getOrDefault(null to "")
}
