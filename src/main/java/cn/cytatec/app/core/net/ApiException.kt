package cn.cytatec.app.core.net

/** 非 2xx 响应的 API 错误。 */
class ApiException(val status: Int, val code: Int?, override val message: String) :
    Exception("API $status${if (code != null) " · $code" else ""}${if (message.isNotEmpty()) " · ${message.take(200)}" else ""}")
