package ink.lss.meow.data

/**
 * 卡槽种类 —— 六个填充区域。
 *
 * 每个 kind 携带自己的 jsonKey、displayName 与 en 标签。
 * 用户可见标签使用 [displayName]（中文）。
 */
enum class SlotKind(val displayName: String, val en: String) {
    /**
     * Declaration order sets the render order and next; reordering entries changes the rendered
     * text.
     */
    LEFT_FACE("\u5de6\u8138", "L-FACE"),
    LEFT_EYE("\u5de6\u773c", "L-EYE"),
    MOUTH("\u5634", "MOUTH"),
    RIGHT_EYE("\u53f3\u773c", "R-EYE"),
    RIGHT_FACE("\u53f3\u8138", "R-FACE"),
    ACCESSORY("\u88c5\u9970", "DECO");

    /** JSON 传输用短 key（与 [fromJsonKey] 为逆函数） */
    val jsonKey: String
        get() = when (this) {
            // Keys must stay unique and match stored JSON; fromJsonKey returns null for unknown
            // keys.
            LEFT_FACE -> "leftFace"
            LEFT_EYE -> "leftEye"
            MOUTH -> "mouth"
            RIGHT_EYE -> "rightEye"
            RIGHT_FACE -> "rightFace"
            ACCESSORY -> "accessory"
        }

    /** 下一个槽位（到末尾返回 null） */
    val next: SlotKind?
        get() = entries.getOrNull(ordinal + 1)

    companion object {
        fun fromJsonKey(key: String): SlotKind? =
            entries.firstOrNull { it.jsonKey == key }
    }
}
