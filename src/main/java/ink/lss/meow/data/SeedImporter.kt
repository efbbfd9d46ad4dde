package ink.lss.meow.data

import android.content.Context
import java.util.UUID
import org.json.JSONObject

/**
 * Reads bundled `assets/seed/manifest.json` + per-pack seed files
 * whenever the manifest's `seedVersion` is newer than the last imported
 * one, and imports them into Room under `source = "builtin"` packs.
 *
 * Dedupe is by pack `remotePackID` and item `text` — repeat runs
 * are no-ops.
 *
 * Also migrates old Kaomoji-style packages from kaomoji.json into
 * the matching packs.
 */
class SeedImporter(private val context: Context) {

    private val prefs = context.applicationContext.getSharedPreferences(
        "meow", Context.MODE_PRIVATE,
    )
    private val allocator = DexNumberAllocator(context)

    suspend fun importIfNeeded(dao: MeowDao) {
        val manifest = loadJson("seed/manifest.json") ?: return
        val seedVersion = manifest.optInt("seedVersion", 0)
        val lastSeen = prefs.getInt(SEED_VERSION_KEY, 0)
        // Equal or older manifest versions are skipped, so a bundle only re-imports when
        // seedVersion rises. A missing or unparsable manifest returns before this, leaving the
        // stored version untouched.
        if (seedVersion <= lastSeen) return

        val legacyPacks = loadLegacyPackages()

        val packArr = manifest.getJSONArray("packs")
        for (i in 0 until packArr.length()) {
            val meta = packArr.getJSONObject(i)
            installPack(meta, legacyPacks, dao)
        }

        // Written only after every pack installs; an exception mid-loop leaves the old version so
        // the next run retries, and the text dedupe makes that retry add no duplicates.
        prefs.edit().putInt(SEED_VERSION_KEY, seedVersion).apply()
    }

    private suspend fun installPack(
        manifestPack: JSONObject,
        legacyByName: Map<String, List<String>>,
        dao: MeowDao,
    ) {
        val remoteID = manifestPack.getString("id")
        val displayName = manifestPack.getString("displayName")
        val defaultEmotion = manifestPack.optString("emotion").takeIf { it.isNotEmpty() }

        val pack = findOrCreatePack(manifestPack, dao)
        // Dedupe within this pack by exact text.
        val existingTexts = dao.textsForPack(pack.id).toMutableSet()
        // New items are appended after the current highest order, so user reordering of earlier
        // items is kept. With max 7, the first new item gets 8.
        var nextOrder = dao.maxOrderInPack(pack.id) + 1

        // New-style seed file (assets/seed/<remoteID>.json)
        loadSeedFile(remoteID)?.let { seed ->
            val items = seed.getJSONArray("items")
            for (j in 0 until items.length()) {
                val item = items.getJSONObject(j)
                // Only text items are imported; other kinds and empty texts are skipped without
                // taking an order index.
                if (item.optString("kind") != "text") continue
                val text = item.optString("text").takeIf { it.isNotEmpty() } ?: continue
                // The set is updated as items are added, so a text repeated inside the same seed
                // file is inserted once.
                if (text in existingTexts) continue
                existingTexts.add(text)
                val entity = MojiItemEntity(
                    id = UUID.randomUUID().toString(),
                    text = text,
                    keywords = item.optJSONArray("keywords")?.let { arr ->
                        List(arr.length()) { arr.getString(it) }
                    } ?: emptyList(),
                    emotion = item.optString("emotion").takeIf { it.isNotEmpty() }
                        ?: defaultEmotion,
                    packId = pack.id,
                    order = nextOrder++,
                    importedFrom = item.optString("id").takeIf { it.isNotEmpty() },
                    dexNumber = allocator.next(dao),
                )
                dao.insertItem(entity)
            }
        }

        // Legacy migration: if this pack was previously a Kaomoji
        // pack, append its entries.
        val legacyName = manifestPack.optString("legacyPackageName").takeIf { it.isNotEmpty() }
        val legacyEntries = legacyName?.let { legacyByName[it] } ?: emptyList()
        legacyEntries.forEachIndexed { idx, entry ->
            if (entry in existingTexts) return@forEachIndexed
            existingTexts.add(entry)
            val item = MojiItemEntity(
                id = UUID.randomUUID().toString(),
                text = entry,
                emotion = defaultEmotion,
                packId = pack.id,
                order = nextOrder++,
                importedFrom = "$remoteID.legacy.$idx",
                dexNumber = allocator.next(dao),
            )
            dao.insertItem(item)
        }
    }

    /** Find an existing pack by remotePackID; otherwise create a new
     *  built-in pack. If a pack with the same display name already
     *  exists (legacy import), stamp it with this remote id so future
     *  seed updates don't duplicate it. */
    private suspend fun findOrCreatePack(meta: JSONObject, dao: MeowDao): MojiPackEntity {
        val remoteID = meta.getString("id")
        val displayName = meta.getString("displayName")
        val existing = dao.allPacks()
        existing.firstOrNull { it.remotePackID == remoteID }?.let { return it }
        // Display-name match only runs when no pack carries this remote id, so a stamped pack is
        // found by id on later runs even if it is renamed.
        existing.firstOrNull { it.packageName == displayName }?.let {
            val stamped = it.copy(source = "builtin", remotePackID = remoteID)
            dao.updatePack(stamped); return stamped
        }
        val pack = MojiPackEntity(
            id = UUID.randomUUID().toString(),
            packageName = displayName,
            order = meta.optInt("order", 0),
            isEnabled = meta.optBoolean("defaultEnabled", true),
            source = "builtin",
            remotePackID = remoteID,
        )
        dao.insertPack(pack)
        return pack
    }

    private fun loadSeedFile(remoteID: String): JSONObject? {
        // Prefer assets/seed/<id>.json, then the id without the
        // `builtin.` prefix, and finally fall back to the hand-written
        // `-example` file so the manifest still ships usable content.
        val shortID = remoteID.removePrefix("builtin.")
        val candidates = sequenceOf(
            "seed/$remoteID.json",
            "seed/$shortID.json",
            "seed/$shortID-example.json",
        )
        // The first candidate that opens and parses wins; a malformed file is treated like a
        // missing one and the next candidate is tried.
        for (c in candidates) loadJson(c)?.let { return it }
        return null
    }

    private fun loadLegacyPackages(): Map<String, List<String>> {
        val json = loadJson("kaomoji.json") ?: return emptyMap()
        val packages = json.optJSONArray("packages") ?: return emptyMap()
        val out = mutableMapOf<String, List<String>>()
        for (i in 0 until packages.length()) {
            val pkg = packages.getJSONObject(i)
            val name = pkg.getString("packageName")
            val arr = pkg.getJSONArray("content")
            // When two packages share a name, only the first one's content is kept.
            out.putIfAbsent(name, List(arr.length()) { arr.getString(it) })
        }
        return out
    }

    /**
     * Any failure, including a missing asset or bad JSON, yields null, so callers cannot tell the
     * two apart.
     */
    private fun loadJson(assetPath: String): JSONObject? = try {
        context.assets.open(assetPath).bufferedReader().use { JSONObject(it.readText()) }
    } catch (_: Throwable) { null }

    private companion object {
        const val SEED_VERSION_KEY = "seed.version"
    }
}
