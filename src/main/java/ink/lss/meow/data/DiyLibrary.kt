/*
 * Builds the DIY emoticon part catalog once, at construction, from two asset JSON files.
 * parts.json supplies the per-slot part lists and the recipe templates, and symbols.json supplies
 * the decoration symbols. Each of the three lists is decided separately: slots and symbols fall
 * back to the built-in sets, while templates fall back to an empty list. After init, the catalog
 * is read through parts() and the three properties.
 */
package ink.lss.meow.data

import android.content.Context
import org.json.JSONObject

/**
 * 拼表情功能的本地配件库。
 *
 * 包含分槽的部件（[slots]）、现成配方（[templates]）、点缀符（[symbols]）。来源是 `assets/diy/`
 * 下的 JSON；文件缺失、解析失败或字段缺失时退到代码里写死的最小子集（配方则为空表）。
 */
class DiyLibrary(context: Context) {

    /**
     * Holds only the keys that SlotKind.fromJsonKey recognizes, so a slot that is missing from the
     * JSON is simply absent, and parts() returns an empty list for it.
     */
    val slots: Map<SlotKind, List<PartSpec>>

    val templates: List<RecipeTemplate>

    /** 点缀符配件 */
    val symbols: List<PartSpec>

    init {
        val partsRoot = loadJson(context, "diy/parts.json")

        // slots：跳过键名认不出的，不让一个新槽位打断其他槽
        val slotsRoot = partsRoot?.optJSONObject("slots")
        // The fallback is all or nothing: if a "slots" object exists but lacks, say, MOUTH, the
        // built-in MOUTH parts are not merged in.
        slots = if (slotsRoot == null) FALLBACK_SLOTS else buildMap {
            for (key in slotsRoot.keys()) {
                val kind = SlotKind.fromJsonKey(key) ?: continue
                val arr = slotsRoot.getJSONArray(key)
                this[kind] = (0 until arr.length()).map { i -> arr.getJSONObject(i).toPartSpec() }
            }
        }

        // templates：与 slots 是否降级无关，parts.json 里有就读
        val templatesRoot = partsRoot?.optJSONArray("templates")
        // Templates do not depend on the slots branch, so a file with valid templates but no
        // "slots" object still yields templates next to FALLBACK_SLOTS.
        templates = if (partsRoot == null || templatesRoot == null) emptyList() else buildList {
            for (i in 0 until templatesRoot.length()) {
                val t = templatesRoot.getJSONObject(i)
                val tplSlots = t.optJSONObject("slots") ?: continue   // 写错的配方跳过，不拖掉其余
                // Unknown slot keys are dropped, so a template whose keys are all unknown is still
                // added, with an empty slot map.
                val entry = buildMap<SlotKind, String> {
                    for (key in tplSlots.keys()) {
                        val kind = SlotKind.fromJsonKey(key) ?: continue
                        put(kind, tplSlots.getString(key))
                    }
                }
                // optString gives an empty string when "name" is absent.
                add(RecipeTemplate(name = t.optString("name"), slots = entry))
            }
        }

        // symbols：文件/字段缺失就用内置默认
        val symbolsRoot = loadJson(context, "diy/symbols.json")
        val symbolsArr = symbolsRoot?.optJSONArray("symbols")
        symbols = if (symbolsRoot == null || symbolsArr == null) FALLBACK_SYMBOLS
        else (0 until symbolsArr.length()).map { i -> symbolsArr.getJSONObject(i).toPartSpec() }
    }

    /** 取某槽的目录（没有的就是空表）。左/右脸作为两个独立槽分别查询。 */
    fun parts(slot: SlotKind): List<PartSpec> = slots[slot].orEmpty()

    /** JSON → PartSpec：tags 省略就是空列表 */
    private fun JSONObject.toPartSpec(): PartSpec {
        // "text" is required: getString throws when it is absent, whereas "tags" is optional.
        val text = getString("text")
        val tagsArr = optJSONArray("tags")
        val tags = if (tagsArr == null) emptyList()
        else (0 until tagsArr.length()).map { i -> tagsArr.getString(i) }
        return PartSpec(text = text, tags = tags)
    }

    /** 读 assets 为 JSONObject，缺失或解析失败返回 null（由调用方决定用哪份兜底） */
    private fun loadJson(context: Context, path: String): JSONObject? = runCatching {
        // use closes the reader, and any I/O or JSON parse exception is caught by runCatching and
        // becomes null.
        context.assets.open(path).bufferedReader().use { JSONObject(it.readText()) }
    }.getOrNull()

    private companion object {
        /** 内置默认的槽位配件目录 */
        private val FALLBACK_SLOTS: Map<SlotKind, List<PartSpec>> = mapOf(
            SlotKind.LEFT_FACE to listOf(PartSpec("(", emptyList()), PartSpec("(*", emptyList())),
            SlotKind.LEFT_EYE to listOf(PartSpec("◕", emptyList()), PartSpec("╥", emptyList())),
            SlotKind.MOUTH to listOf(PartSpec("‿", emptyList()), PartSpec("ω", emptyList())),
            SlotKind.RIGHT_EYE to listOf(PartSpec("◕", emptyList()), PartSpec("╥", emptyList())),
            SlotKind.RIGHT_FACE to listOf(PartSpec(")", emptyList()), PartSpec("*)", emptyList())),
            SlotKind.ACCESSORY to listOf(PartSpec(" ♡", emptyList())),
        )

        /** 内置默认的点缀符 */
        private val FALLBACK_SYMBOLS: List<PartSpec> = listOf(
            PartSpec("♡", emptyList()),
            PartSpec("✿", emptyList()),
            PartSpec("★", emptyList()),
        )
    }
}
