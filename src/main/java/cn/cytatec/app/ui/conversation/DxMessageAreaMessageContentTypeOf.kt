package cn.cytatec.app.ui.conversation

/** 消息列表：下标 → items[index] 的 contentType */
internal fun <T> messageContentTypeOf(
    contentType: (T) -> Any?,
    items: List<T>,
): (Int) -> Any? = { index -> contentType(items[index]) }
