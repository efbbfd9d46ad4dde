/*
 * Turns pack and item database entities into a versioned JSON backup and reads such a backup back
 * into plain Pack, Item and Doc values. encode builds the root object with the format version, app
 * info, export time, pack and item counts, the dex high-water mark and nested packs with their
 * items. parse reverses this, and it reports newer formats, missing required fields, corrupt
 * images and count mismatches as BackupException. Dates are stored as UTC ISO-8601 strings through
 * encodeDate and parseDate, and images as Base64.
 */
package ink.lss.meow.data

import android.util.Base64

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

import org.json.JSONArray
import org.json.JSONObject

/**
 * 备份 JSON 的纯数据模型 + 编解码。
 * 只纳入用户内容（packs/items）与 dexHighWater。
 */
object BackupCodec {
    /**
     * Written into every backup. parse refuses any file whose formatVersion is higher, so raise it
     * only when older readers cannot handle the new layout.
     */
    const val FORMAT_VERSION = 1

    class Pack(
        val id: String,
        val packageName: String,
        val order: Int,
        val isEnabled: Boolean,
        val createdAt: Long,
        val source: String,
        val remotePackID: String?,
        val items: List<Item>,
    )

    class Item(
        val id: String,
        val kind: String,
        val text: String?,
        val image: ByteArray?,
        val imageFormat: String?,
        val keywords: List<String>,
        val emotion: String?,
        val tags: List<String>,
        val useCount: Int,
        val lastUsedAt: Long?,
        val isFavorite: Boolean,
        val isDiy: Boolean,
        val order: Int,
        val createdAt: Long,
        val importedFrom: String?,
        val dexNumber: Int,
    )

    class Doc(
        val dexHighWater: Int,
        val packs: List<Pack>,
    )

    /**
     * The message is shown to the user, and every validation failure in parse and its helpers is
     * reported through this type.
     */
    class BackupException(message: String) : Exception(message)

    // ---------- 编码 ----------

    fun encode(
        packs: List<Pair<MojiPackEntity, List<MojiItemEntity>>>,
        dexHighWater: Int,
        appVersion: String,
        appBuild: String,
    ): JSONObject {
        /**
         * The totals are written so that parse can detect a truncated or edited file, because they
         * must match the arrays it actually reads.
         */
        val itemCount = packs.sumOf { it.second.size }
        val root = JSONObject()
        root.put("formatVersion", FORMAT_VERSION)
        root.put("app", JSONObject().put("version", appVersion).put("build", appBuild))
        root.put("exportedAt", encodeDate(System.currentTimeMillis()))
        root.put("counts", JSONObject().put("packs", packs.size).put("items", itemCount))
        root.put("dexHighWater", dexHighWater)
        val arr = JSONArray()
        for ((pack, items) in packs) arr.put(encodePack(pack, items))
        root.put("packs", arr)
        return root
    }

    private fun encodePack(pack: MojiPackEntity, items: List<MojiItemEntity>): JSONObject {
        val o = JSONObject()
        o.put("id", pack.id)
        o.put("packageName", pack.packageName)
        o.put("order", pack.order)
        o.put("isEnabled", pack.isEnabled)
        o.put("createdAt", encodeDate(pack.createdAt))
        o.put("source", pack.source)
        // Optional fields are left out instead of written as null, and parse treats a missing or
        // empty string as null.
        pack.remotePackID?.let { o.put("remotePackID", it) }
        val arr = JSONArray()
        for (item in items) arr.put(encodeItem(item))
        o.put("items", arr)
        return o
    }

    private fun encodeItem(item: MojiItemEntity): JSONObject {
        val o = JSONObject()
        o.put("id", item.id)
        o.put("kind", item.kind)
        item.text?.let { o.put("text", it) }
        item.image?.let {
            // NO_WRAP keeps the Base64 on one line, and a missing imageFormat is stored as "png".
            o.put("image", JSONObject().put("data", Base64.encodeToString(it, Base64.NO_WRAP))
                .put("format", item.imageFormat ?: "png"))
        }
        o.put("keywords", JSONArray(item.keywords))
        item.emotion?.let { o.put("emotion", it) }
        o.put("tags", JSONArray(item.tags))
        o.put("useCount", item.useCount)
        item.lastUsedAt?.let { o.put("lastUsedAt", encodeDate(it)) }
        o.put("isFavorite", item.isFavorite)
        // Only true is written, and parse defaults an absent isDiy to false.
        if (item.isDiy) o.put("isDiy", true)
        o.put("order", item.order)
        o.put("createdAt", encodeDate(item.createdAt))
        item.importedFrom?.let { o.put("importedFrom", it) }
        o.put("dexNumber", item.dexNumber)
        return o
    }

    // ---------- 解析 ----------

    fun parse(text: String): Doc {
        // Any malformed JSON becomes one BackupException, and the parser's own message is dropped.
        val root = runCatching { JSONObject(text) }.getOrElse {
            throw BackupException("无法读取备份文件")
        }
        // A missing formatVersion defaults to Int.MAX_VALUE, so a file without one is rejected as
        // coming from a newer version: absent gives MAX_VALUE, which is greater than 1, so parse
        // throws.
        val version = root.optInt("formatVersion", Int.MAX_VALUE)
        if (version > FORMAT_VERSION) {
            throw BackupException("备份来自更新版本 (格式 v$version), 请先升级 App")
        }
        val packsArr = root.optJSONArray("packs") ?: throw BackupException("备份缺少 packs")
        val packs = (0 until packsArr.length()).map { parsePack(packsArr.getJSONObject(it)) }
        // The count check runs only when a counts object exists. A missing packs or items key
        // inside it reads as -1, which never equals a real size, so the check fails.
        root.optJSONObject("counts")?.let { c ->
            val itemsActual = packs.sumOf { it.items.size }
            if (c.optInt("packs", -1) != packs.size || c.optInt("items", -1) != itemsActual) {
                throw BackupException("备份文件不完整: 条目数与清单不符")
            }
        }
        // A missing dexHighWater falls back to 0.
        return Doc(root.optInt("dexHighWater", 0), packs)
    }

    private fun parsePack(o: JSONObject): Pack {
        // A pack without an items array parses as an empty pack.
        val itemsArr = o.optJSONArray("items") ?: JSONArray()
        return Pack(
            id = reqString(o, "id"),
            packageName = reqString(o, "packageName"),
            order = o.optInt("order", 0),
            isEnabled = o.optBoolean("isEnabled", true),
            createdAt = parseDate(o.optString("createdAt")) ?: System.currentTimeMillis(),
            source = o.optString("source").ifEmpty { "user" },
            remotePackID = o.optString("remotePackID").ifEmpty { null },
            items = (0 until itemsArr.length()).map { parseItem(itemsArr.getJSONObject(it)) },
        )
    }

    private fun parseItem(o: JSONObject): Item {
        val kind = o.optString("kind").ifEmpty { "text" }
        val text = o.optString("text").ifEmpty { null }
        val imageObj = o.optJSONObject("image")
        // image is null when there is no image object. If the object exists but its data is absent
        // or is not valid Base64, the caught failure is rethrown as a corruption error instead of
        // giving an item without its picture.
        val image = imageObj?.let { runCatching { Base64.decode(it.getString("data"), Base64.DEFAULT) }.getOrNull() }
            ?: if (imageObj == null) null else throw BackupException("备份文件不完整: 图片数据损坏")
        // Only the text and image kinds are checked for content. For example, kind "text" with an
        // empty text string fails, while an unknown kind passes even with neither text nor image.
        if (kind == "text" && text == null || kind == "image" && image == null) {
            throw BackupException("备份文件不完整: 条目缺少内容")
        }
        return Item(
            id = reqString(o, "id"),
            kind = kind,
            text = text,
            image = image,
            imageFormat = imageObj?.optString("format")?.ifEmpty { null },
            keywords = o.optJSONArray("keywords").toStringList(),
            emotion = o.optString("emotion").ifEmpty { null },
            tags = o.optJSONArray("tags").toStringList(),
            useCount = o.optInt("useCount", 0),
            lastUsedAt = parseDate(o.optString("lastUsedAt")),
            isFavorite = o.optBoolean("isFavorite", false),
            isDiy = o.optBoolean("isDiy", false),
            order = o.optInt("order", 0),
            createdAt = parseDate(o.optString("createdAt")) ?: System.currentTimeMillis(),
            importedFrom = o.optString("importedFrom").ifEmpty { null },
            dexNumber = o.optInt("dexNumber", 0),
        )
    }

    // ---------- 辅助 ----------

    private fun utcFormat(pattern: String) = SimpleDateFormat(pattern, Locale.US).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }

    /**
     * Precision is seconds, so milliseconds are dropped: 1500 ms encodes as 00:00:01.
     */
    fun encodeDate(ms: Long): String = utcFormat("yyyy-MM-dd'T'HH:mm:ss'Z'").format(ms)

    fun parseDate(s: String?): Long? {
        if (s.isNullOrEmpty()) return null
        // The patterns are tried in order and the first successful parse wins, so both second and
        // millisecond timestamps are accepted; anything else yields null.
        return listOf("yyyy-MM-dd'T'HH:mm:ss'Z'", "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").firstNotNullOfOrNull { pattern ->
            try {
                utcFormat(pattern).parse(s)?.time
            } catch (e: ParseException) {
                null
            }
        }
    }

    /**
     * An absent or empty value throws an error that names the key.
     */
    private fun reqString(o: JSONObject, key: String): String =
        o.optString(key).ifEmpty { throw BackupException("备份文件不完整: 缺少 $key") }

    /**
     * A missing array gives an empty list.
     */
    private fun JSONArray?.toStringList(): List<String> =
        if (this == null) emptyList() else (0 until length()).map { getString(it) }
}
