/*
 * Runs backup export and import against the real database under Robolectric, starting each test
 * from a fresh install. Some tests export the seeded data and import it back in merge or replace
 * mode. Others build small backup JSON documents by hand to check merge matching, dex renumbering,
 * error messages and date handling. Each test checks the Summary returned by import_ together with
 * the rows read back from the DAO.
 */
package ink.lss.meow.data

import android.net.Uri
import ink.lss.meow.appContext
import ink.lss.meow.appDao
import ink.lss.meow.freshInstall
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BackupTest {
    private lateinit var dao: MeowDao
    private lateinit var backup: BackupManager

    @Before
    fun setUp() {
        // Must run before appDao is read, so the DAO belongs to a new database instance.
        freshInstall()
        dao = appDao
        backup = BackupManager(appContext)
    }

    /**
     * Always writes to the same cache file, overwriting it, and returns its file uri for import_.
     */
    private fun fileWith(text: String): Uri =
        Uri.fromFile(File(appContext.cacheDir, "in.meowbackup").apply { writeText(text) })

    /**
     * Sorted by id so that comparisons do not depend on the order in which the DAO returns rows.
     */
    private fun snapshot() = runBlocking { dao.allItems().sortedBy { it.id } to dao.allPacks().sortedBy { it.id } }

    @Test
    fun exportThenMergeRestoresWhatIsMissingAndSkipsTheRest() = runBlocking {
        SeedImporter(appContext).importIfNeeded(dao)
        val file = backup.exportToCache(dao)
        // Exports go into a "backups" directory, named with eight digits, a dash and four digits.
        assertEquals("backups", file.parentFile!!.name)
        assertTrue(file.name.matches(Regex("""Meow-backup-\d{8}-\d{4}\.meowbackup""")))
        val json = JSONObject(file.readText())
        // The seed holds 12 items, and the manifest's counts record that.
        assertEquals(12, json.getJSONObject("counts").getInt("items"))
        assertEquals("1.0.0", json.getJSONObject("app").getString("version"))

        val gone = dao.allItems().first { it.text == "(╥﹏╥)" }
        dao.deleteItem(gone.id)
        val summary = backup.import_(Uri.fromFile(file), BackupManager.Mode.MERGE, dao)
        // Summary counts are packs created, items inserted, merged and skipped. Here all packs
        // exist, only the deleted item is inserted, and the other 11 are skipped as unchanged.
        assertEquals(BackupManager.Summary(0, 1, 0, 11), summary)
        // The restored row matches except that createdAt is cut to whole seconds, e.g.
        // 1577934245678 becomes 1577934245000.
        assertEquals(gone.copy(createdAt = gone.createdAt / 1000 * 1000), dao.allItems().single { it.id == gone.id })
    }

    @Test
    fun replaceLeavesTheDatabaseEqualToTheBackup() = runBlocking {
        SeedImporter(appContext).importIfNeeded(dao)
        val file = backup.exportToCache(dao)
        val before = snapshot()
        // Each of these four changes must be undone by the replace import.
        dao.insertPack(MojiPackEntity(id = "p", packageName = "mine"))
        dao.insertItem(MojiItemEntity(id = "i", text = "(・_・)", packId = "p", dexNumber = 99))
        dao.deleteItem(before.first[0].id)
        dao.toggleFavorite(before.first[1].id)

        val summary = backup.import_(Uri.fromFile(file), BackupManager.Mode.REPLACE, dao)
        // Replace clears the data first, so all 3 packs and 12 items are created again.
        assertEquals(BackupManager.Summary(3, 12, 0, 0), summary)
        val after = snapshot()
        // Dates are kept to the second.
        assertEquals(before.first.map { it.copy(createdAt = it.createdAt / 1000) }, after.first.map { it.copy(createdAt = it.createdAt / 1000) })
        // A pack's createdAt is left out of the comparison by setting it to 0 on both sides.
        assertEquals(before.second.map { it.copy(createdAt = 0) }, after.second.map { it.copy(createdAt = 0) })
    }

    /**
     * A minimal format-1 document with a single pack "p" named "mine" that holds the given items.
     */
    private fun doc(vararg items: JSONObject, dexHighWater: Int = 0) = JSONObject()
        .put("formatVersion", 1).put("dexHighWater", dexHighWater)
        .put("packs", org.json.JSONArray().put(JSONObject().put("id", "p").put("packageName", "mine")
            .put("items", org.json.JSONArray().apply { items.forEach { put(it) } })))
        .toString()

    /**
     * The smallest valid text item: an id, the kind and the text.
     */
    private fun item(id: String, text: String) = JSONObject().put("id", id).put("kind", "text").put("text", text)

    @Test
    fun mergeMatchesByIdThenFingerprintThenTextAndCombinesFields() = runBlocking {
        dao.insertPack(MojiPackEntity(id = "p", packageName = "mine"))
        dao.insertItem(MojiItemEntity(id = "a", text = "A", packId = "p", dexNumber = 1, useCount = 5,
            lastUsedAt = 2000, tags = listOf("x"), keywords = listOf("k")))
        dao.insertItem(MojiItemEntity(id = "b", text = "B", packId = "p", importedFrom = "seed.b", dexNumber = 0))
        dao.insertItem(MojiItemEntity(id = "c", text = "C", packId = "p", dexNumber = 3, isFavorite = true))
        val summary = backup.import_(fileWith(doc(
            // by id: favourite, the larger use count and last use, tags and keywords joined
            item("a", "A").put("isFavorite", true).put("useCount", 2).put("lastUsedAt", "2001-01-01T00:00:00Z")
                .put("tags", org.json.JSONArray(listOf("x", "y"))).put("keywords", org.json.JSONArray(listOf("k2"))),
            // by fingerprint, with another id and text: the local dex 0 takes the backup's number
            item("other", "B2").put("importedFrom", "seed.b").put("dexNumber", 7).put("isDiy", true),
            // by text: nothing to change, so skipped
            item("zzz", "C").put("dexNumber", 9),
            // no match: inserted with its own number
            item("d", "D").put("dexNumber", 4),
        )), BackupManager.Mode.MERGE, dao)
        // a and b are merged, c is skipped and d is inserted, so 0 packs, 1 inserted, 2 merged and
        // 1 skipped.
        assertEquals(BackupManager.Summary(0, 1, 2, 1), summary)

        val items = dao.allItems().associateBy { it.id }
        val a = items.getValue("a")
        assertTrue(a.isFavorite)
        // The larger use count wins: the local 5 beats the backup's 2.
        assertEquals(5, a.useCount)
        assertEquals(BackupCodec.parseDate("2001-01-01T00:00:00Z"), a.lastUsedAt)
        assertEquals(listOf("x", "y"), a.tags)
        // Local keywords come first, followed by the backup's new ones.
        assertEquals(listOf("k", "k2"), a.keywords)
        assertEquals(7, items.getValue("b").dexNumber)
        assertTrue(items.getValue("b").isDiy)
        // The fingerprint match keeps the local text, B, rather than B2.
        assertEquals("B", items.getValue("b").text)
        // c already has a number, so the backup's 9 is not applied.
        assertEquals(3, items.getValue("c").dexNumber)
        assertEquals(4, items.getValue("d").dexNumber)
        // No row is created under the backup-only ids "other" or "zzz".
        assertEquals(setOf("a", "b", "c", "d"), items.keys)
    }

    @Test
    fun duplicateAndMissingDexNumbersAreRenumberedAfterTheLargest() = runBlocking {
        val summary = backup.import_(fileWith(doc(
            item("first", "1").put("order", 0).put("dexNumber", 3),
            item("second", "2").put("order", 1).put("dexNumber", 3),
            item("third", "3").put("order", 2),
            dexHighWater = 10,
        )), BackupManager.Mode.REPLACE, dao)
        assertEquals(3, summary.itemsInserted)
        // REPLACE on the empty fresh database means only these three items exist.
        assertEquals(mapOf("first" to 3, "second" to 4, "third" to 5), dao.allItems().associate { it.id to it.dexNumber })
        // The allocator is past the backup's high-water mark.
        assertEquals(11, DexNumberAllocator(appContext).next(dao))
    }

    @Test
    fun aBadFileGivesItsMessageAndChangesNothing() = runBlocking {
        SeedImporter(appContext).importIfNeeded(dao)
        val before = snapshot()
        val cases = mapOf(
            "not json" to "无法读取备份文件",
            """{"formatVersion": 2, "packs": []}""" to "备份来自更新版本 (格式 v2), 请先升级 App",
            """{"packs": []}""" to "备份来自更新版本 (格式 v${Int.MAX_VALUE}), 请先升级 App",
            """{"formatVersion": 1}""" to "备份缺少 packs",
            doc(JSONObject().put("id", "e").put("kind", "text")) to "备份文件不完整: 条目缺少内容",
            doc(item("", "t")) to "备份文件不完整: 缺少 id",
            JSONObject(doc(item("i", "t"))).put("counts", JSONObject().put("packs", 1).put("items", 2)).toString()
                to "备份文件不完整: 条目数与清单不符",
        )
        for ((text, message) in cases) {
            try {
                backup.import_(fileWith(text), BackupManager.Mode.REPLACE, dao)
                fail("no error for $text")
            } catch (e: BackupCodec.BackupException) {
                assertEquals(message, e.message)
            }
        }
        // After all the failed imports, the database still equals the seeded state.
        assertEquals(before, snapshot())
    }

    @Test
    fun datesAreWrittenToTheSecondAndReadInBothForms() {
        // Milliseconds are dropped when a date is written: 678 ms are lost.
        assertEquals("2020-01-02T03:04:05Z", BackupCodec.encodeDate(1577934245678))
        assertEquals(1577934245000, BackupCodec.parseDate("2020-01-02T03:04:05Z"))
        // Fractional seconds are accepted on read and kept.
        assertEquals(1577934245678, BackupCodec.parseDate("2020-01-02T03:04:05.678Z"))
        // Unparseable or empty text gives null instead of throwing.
        assertNull(BackupCodec.parseDate("yesterday"))
        assertNull(BackupCodec.parseDate(""))
    }
}
