package cn.cytatec.app.ui.conversation

/** 消息列表：下标 → items[index] 的 key */
internal fun <T> messageKeyOf(
    key: (T) -> Any,
    items: List<T>,
): (Int) -> Any = { index -> key(items[index]) }
