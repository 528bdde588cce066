/*
 * Immutable meeting message record whose omitted speaker, status, folder, round and separator
 * fields take defaults.
 */
package cn.cytatec.app.core.meeting

data class MeetingMessage(
    val id: String,
    val role: String,
    val content: String,
    val speaker: MessageSpeaker? = null,
    val status: String = "done",
    val meetingFolder: String = "",
    val meetingRound: Int = 0,
    val isSeparator: Boolean = false
)
