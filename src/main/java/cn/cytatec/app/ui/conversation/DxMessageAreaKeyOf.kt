package cn.cytatec.app.ui.conversation

/** 下标 → items[index] 的 key */
internal fun <T> keyOf(
    key: (T) -> Any,
    items: List<T>,
): (Int) -> Any = { index -> key(items[index]) }
