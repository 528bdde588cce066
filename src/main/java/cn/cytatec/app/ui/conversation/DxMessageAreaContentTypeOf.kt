package cn.cytatec.app.ui.conversation

/** 同 keyOf 但用于 contentType */
internal fun <T> contentTypeOf(
    contentType: (T) -> Any?,
    items: List<T>,
): (Int) -> Any? = { index -> contentType(items[index]) }
