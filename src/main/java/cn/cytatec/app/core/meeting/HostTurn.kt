package cn.cytatec.app.core.meeting

/** 主持轮次类型。 */
enum class HostTurn { OPENING, CLOSING }
