/*
 * Backs up and restores the pack and item tables. Export reads every pack with its items and
 * passes them to BackupCodec with the highest stored dex number and the app version, then writes
 * the JSON to a timestamped file in the cache directory. Import reads a content URI, parses it,
 * and then merges it into the stored rows or replaces them. Both paths then raise the shared
 * allocator to the backup's high-water mark and renumber items so each one ends with a distinct
 * nonzero dex number.
 */
package ink.lss.meow.data

import android.content.Context
import android.net.Uri
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * 备份的 I/O 编排：读出数据库 → [BackupCodec] 编码 → 写文件；读文件→解码 →
 * 合并/覆盖进数据库。
 */
class BackupManager(private val context: Context) {

    /**
     * Selects which import path builds the Summary: merge keeps local rows, and replace wipes them
     * first.
     */
    enum class Mode { MERGE, REPLACE }

    /** 导入结果摘要。 */
    data class Summary(
        var packsCreated: Int = 0,
        var itemsInserted: Int = 0,
        var itemsMerged: Int = 0,
        var itemsSkipped: Int = 0
    )

    /**
     * One allocator is shared by merge, which draws new numbers from it, and by import_ and
     * ensureDexUnique, which lift its counter.
     */
    private val allocator = DexNumberAllocator(context)

    /** 把全量数据写成 `Meow-backup-<时间戳>.meowbackup`，返回文件。 */
    suspend fun exportToCache(dao: MeowDao): File {
        /**
         * Packs are sorted by order, so the backup lists them in display order. Items are then
         * fetched with one DAO call per pack.
         */
        val packs = dao.allPacks().sortedBy { it.order }
        val data = packs.map { pack -> pack to dao.itemsForPack(pack.id) }

        val pm = context.packageManager
        val pkgInfo = pm.getPackageInfo(context.packageName, 0)
        /**
         * A negative maxDexNumber result is clamped to 0 before it is stored as the backup's
         * high-water mark.
         */
        val json = BackupCodec.encode(
            packs = data,
            dexHighWater = dao.maxDexNumber().coerceAtLeast(0),
            appVersion = pkgInfo.versionName ?: "?",
            appBuild = @Suppress("DEPRECATION") pkgInfo.longVersionCode.toString()
        )

        /**
         * The stamp has minute resolution, and Locale.US keeps its digits ASCII. Two exports in
         * the same minute get the same name, and the second overwrites the first.
         */
        val stamp = SimpleDateFormat("yyyyMMdd-HHmm", Locale.US).format(System.currentTimeMillis())
        val dir = File(context.cacheDir, "backups").apply { mkdirs() }
        val file = File(dir, "Meow-backup-$stamp.meowbackup")
        file.writeText(json.toString())
        return file
    }

    /**
     * 从备份文件恢复进数据库。编号规则：合并时没 dex 的条目补号；之后对全库确保
     * 编号唯一，并把计数器抬过备份高水位。读不到文件时抛 [BackupCodec.BackupException]。
     */
    suspend fun import_(uri: Uri, mode: Mode, dao: MeowDao): Summary {
        // A null stream or reader becomes a BackupException. The use block closes the reader after
        // reading.
        val raw = context.contentResolver.openInputStream(uri)?.bufferedReader()?.use { it.readText() }
            ?: throw BackupCodec.BackupException("无法读取备份文件")
        val doc = BackupCodec.parse(raw)

        val result = when (mode) {
            Mode.MERGE -> merge(doc, dao)
            Mode.REPLACE -> replace(doc, dao)
        }
        // The counter is raised to the backup's mark even when replace or merge kept none of those
        // numbers, so later allocations start above it.
        allocator.raiseTo(doc.dexHighWater)
        ensureDexUnique(dao)
        return result
    }

    // ── 合并 ────────────────────────────────────────────────────

    private suspend fun merge(doc: BackupCodec.Doc, dao: MeowDao): Summary {
        val out = Summary()
        val localPacks = dao.allPacks()

        for (bp in doc.packs) {
            // An unmatched backup pack is inserted under its own id, so its items attach to that
            // id.
            val pack = matchPack(bp, localPacks) ?: run {
                val created = MojiPackEntity(
                    id = bp.id, packageName = bp.packageName, order = bp.order,
                    isEnabled = bp.isEnabled, createdAt = bp.createdAt,
                    source = bp.source, remotePackID = bp.remotePackID
                )
                dao.insertPack(created)
                out.packsCreated++
                created
            }

            // localItems is read once per pack, so items inserted in this loop are not matched by
            // later backup items. Duplicates inside one backup pack are each inserted.
            val localItems = dao.itemsForPack(pack.id)
            for (bi in bp.items) {
                val local = matchItem(bi, localItems)
                if (local != null) {
                    if (mergeFields(bi, local, dao)) out.itemsMerged++ else out.itemsSkipped++
                } else {
                    var entity = bi.toEntity(pack.id)
                    if (entity.dexNumber == 0) {
                        // 无 dex 的补号；之后 ensureDexUnique 会按最终集合再校一遍。
                        entity = entity.copy(dexNumber = allocator.next(dao))
                    }
                    dao.insertItem(entity)
                    out.itemsInserted++
                }
            }
        }
        return out
    }

    /** 包匹配：id 相同 → 远程包 id 相同 → 包名相同。 */
    private fun matchPack(bp: BackupCodec.Pack, localPacks: List<MojiPackEntity>): MojiPackEntity? {
        // The first rule that finds a pack wins. A backup pack with a null remotePackID skips
        // straight to the package-name match.
        localPacks.find { it.id == bp.id }?.let { return it }
        bp.remotePackID?.let { rid -> localPacks.find { it.remotePackID == rid }?.let { return it } }
        return localPacks.find { it.packageName == bp.packageName }
    }

    /** 条目匹配：id 相同 → 导入指纹相同 → 文本条的 text 相同。 */
    private fun matchItem(bi: BackupCodec.Item, localItems: List<MojiItemEntity>): MojiItemEntity? {
        localItems.find { it.id == bi.id }?.let { return it }
        bi.importedFrom?.let { f -> localItems.find { it.importedFrom == f }?.let { return it } }
        // The text fallback applies only to text items. Image items without an id or fingerprint
        // match always become new rows.
        if (bi.kind == "text" && bi.text != null) {
            return localItems.find { it.kind == "text" && it.text == bi.text }
        }
        return null
    }

    /**
     * 合并两边的可变字段：取并集 / 取最大值——除了 dex：本地无则采纳备份的，
     * 两边都有时保留本地。有改动才写库，返回是否改动。
     */
    private suspend fun mergeFields(bi: BackupCodec.Item, local: MojiItemEntity, dao: MeowDao): Boolean {
        var e = local
        // Flags only switch from false to true, and counters keep the larger value. A null local
        // lastUsedAt counts as 0, so any backup timestamp above 0 replaces it.
        if (bi.isFavorite && !local.isFavorite) e = e.copy(isFavorite = true)
        if (bi.isDiy && !local.isDiy) e = e.copy(isDiy = true)
        if (bi.useCount > local.useCount) e = e.copy(useCount = bi.useCount)
        bi.lastUsedAt?.let { if (it > (local.lastUsedAt ?: 0L)) e = e.copy(lastUsedAt = it) }

        // New tags are appended after the local ones in backup order. For example, local [a, b]
        // with backup [b, c] gives [a, b, c].
        val newTags = bi.tags.filterNot { it in local.tags }
        if (newTags.isNotEmpty()) e = e.copy(tags = local.tags + newTags)
        val newKeywords = bi.keywords.filterNot { it in local.keywords }
        if (newKeywords.isNotEmpty()) e = e.copy(keywords = local.keywords + newKeywords)

        // 本地没编号、备份有：采纳；两边都有时保留本地。
        if (local.dexNumber == 0 && bi.dexNumber != 0) {
            e = e.copy(dexNumber = bi.dexNumber)
        }

        // Data class equality compares every field, so an unchanged item causes no write and
        // import_ counts it as skipped.
        if (e == local) return false
        dao.updateItem(e)
        return true
    }

    // ── 覆盖 ────────────────────────────────────────────────────

    private suspend fun replace(doc: BackupCodec.Doc, dao: MeowDao): Summary {
        val out = Summary()
        // 先清库（先条目后表行）
        dao.deleteAllItems()
        dao.deleteAllPacks()

        for (bp in doc.packs) {
            dao.insertPack(
                MojiPackEntity(
                    id = bp.id, packageName = bp.packageName, order = bp.order,
                    isEnabled = bp.isEnabled, createdAt = bp.createdAt,
                    source = bp.source, remotePackID = bp.remotePackID
                )
            )
            out.packsCreated++
            for (bi in bp.items) {
                // Dex numbers are copied as stored, including 0. ensureDexUnique afterwards
                // assigns numbers to zeros and duplicates.
                dao.insertItem(bi.toEntity(bp.id))
                out.itemsInserted++
            }
        }
        return out
    }

    // ── 编号唯一性兜底 ───────────────────────────────────────────

    /**
     * 把全库收拢成"每条唯一编号（0 除外）"：没号补最大+1；重复的留先出现的
     * （order 小、更早创建），其余换最大+1。最后把分配计数器抬到最终最大号。
     */
    private suspend fun ensureDexUnique(dao: MeowDao) {
        // Sorting spans all packs by order and then createdAt, so the earliest item keeps a
        // contested number.
        val items = dao.allItems().sortedWith(compareBy({ it.order }, { it.createdAt }))
        val seen = mutableSetOf<Int>()
        var max = dao.maxDexNumber().coerceAtLeast(0)
        for (it in items) {
            // For example, with dex values [3, 3, 0] and max 3, the second 3 becomes 4 and the 0
            // becomes 5. New numbers always exceed every stored one, so they never collide.
            if (it.dexNumber == 0 || it.dexNumber in seen) {
                max += 1
                dao.updateItem(it.copy(dexNumber = max))
                seen.add(max)
            } else {
                seen.add(it.dexNumber)
            }
        }
        allocator.raiseTo(max)
    }

    /**
     * Copies every backup field unchanged except the pack, which is set to the given packId.
     */
    private fun BackupCodec.Item.toEntity(packId: String) = MojiItemEntity(
        id = id, kind = kind, text = text, image = image, imageFormat = imageFormat,
        keywords = keywords, emotion = emotion, tags = tags, useCount = useCount,
        lastUsedAt = lastUsedAt, isFavorite = isFavorite, isDiy = isDiy,
        order = order, createdAt = createdAt, importedFrom = importedFrom,
        dexNumber = dexNumber, packId = packId
    )
}
