/*
 * Plain value record describing one role through text fields, string lists and boolean flags.
 */
package cn.cytatec.app.core.meeting

/**
 * The first seven parameters are required; extraRules defaults to empty, debateOpponent to null,
 * and every flag to false.
 */
data class RoleDefinition(
    val id: String,
    val label: String,
    val oneLine: String,
    val duties: List<String>,
    val inputs: String,
    val outputFormat: String,
    val outOfScope: List<String>,
    val extraRules: List<String> = emptyList(),
    val debateOpponent: String? = null,
    val isHost: Boolean = false,
    val maxOneModel: Boolean = false,
    val needsHostDraft: Boolean = false,
    val hasExecutionPlan: Boolean = false
)
