package ink.lss.meow.data

/**
 * 食谱模板 —— 一个命名的 slot 组合。
 *
 * [slots] 是 Map<SlotKind, String>，缺的槽自动跳过。
 */
data class RecipeTemplate(
    val name: String,
    val slots: Map<SlotKind, String>
) {
    /** 渲染最终文本（仅填充的槽位按 [SlotKind] 顺序拼接，空槽自然跳过） */
    val rendered: String
        get() = SlotKind.entries
            .mapNotNull { slots[it] }
            .joinToString("")
}
