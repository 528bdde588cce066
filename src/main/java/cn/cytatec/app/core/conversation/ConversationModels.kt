/*
 * Cleans model names of trailing TP and thinking-mode suffixes, and merges rows that share a model
 * key into one renamed row; collapseDuplicateModelRows relies on officialModelName for that
 * renaming.
 */
package cn.cytatec.app.core.conversation

// ── 档位清洗 ──

private val gearTpSuffix = Regex("\\s*TP\\s*$", RegexOption.IGNORE_CASE)
private val gearModeSuffix = Regex("\\s*(?:轻思考|非思考|思考|推理)$")

/**
 * 去掉档名末尾的 TP 与思考档位后缀，最多反复剥离 4 次，直到名称不再变化。
 */
fun officialModelName(raw: String?): String {
    var s = (raw ?: "").trim()
    for (i in 0 until 4) {
        // A pass strips TP first, then a mode suffix, so "X 思考 TP" becomes "X"; the next pass
        // changes nothing and ends the loop.
        val next = s.replace(gearTpSuffix, "").replace(gearModeSuffix, "").trim()
        if (next == s) break
        s = next
    }
    return s
}

/**
 * 按 model_id（为空时按 id）分组：组内若有工作组成员或可合并行不足两行则原样保留；
 * 否则只在首次出现处输出组内第一行，并将其名称与简称去掉档位后缀。
 */
fun collapseDuplicateModelRows(models: List<ModelItem>): List<ModelItem> {
    if (models.size < 2) return models
    fun keyOf(m: ModelItem) = m.model_id.takeIf { it.isNotBlank() } ?: ("id:${m.id}")
    val groups = linkedMapOf<String, MutableList<ModelItem>>()
    models.forEach { m -> groups.getOrPut(keyOf(m)) { mutableListOf() }.add(m) }
    val emitted = HashSet<String>()
    return models.mapNotNull { m ->
        val key = keyOf(m)
        val group = groups.getValue(key)
        val collapsibles = group.filterNot { it.workgroup }
        // One workgroup member in a group keeps every row of that group unchanged, workgroup or
        // not.
        if (group.any { it.workgroup } || collapsibles.size < 2) return@mapNotNull m
        // Only the first row of a collapsed group produces output; its later rows map to null and
        // are dropped.
        if (!emitted.add(key)) return@mapNotNull null
        val base = collapsibles.first()
        base.copy(
            name = officialModelName(base.name).ifBlank { base.name ?: base.label },
            short_name = officialModelName(base.short_name).ifBlank { base.short_name },
        )
    }
}
