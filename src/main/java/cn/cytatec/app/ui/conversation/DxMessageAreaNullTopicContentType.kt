package cn.cytatec.app.ui.conversation

/** 话题列表的默认 contentType */
internal val nullTopicContentType: (Any) -> Nothing? = { null }
