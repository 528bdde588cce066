package cn.cytatec.app.ui.conversation

/** 消息列表的默认 contentType */
internal val nullContentType: (Any) -> Nothing? = { null }
