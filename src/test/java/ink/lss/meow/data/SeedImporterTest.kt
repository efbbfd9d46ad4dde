/*
 * Runs SeedImporter against a fresh database and checks the outcome. It checks which packs and
 * items are created, their order, importedFrom tags and dex numbers, and that a second run does
 * nothing. It also checks what a lowered stored seed version brings back and how an existing pack
 * with a seed pack's name is reused. The importer's work is gated by the "seed.version"
 * preference, which one test resets to force a rerun.
 */
package ink.lss.meow.data

import android.content.Context
import ink.lss.meow.appContext
import ink.lss.meow.appDao
import ink.lss.meow.freshInstall
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SeedImporterTest {
    private lateinit var dao: MeowDao

    @Before
    fun setUp() {
        freshInstall()
        dao = appDao
    }

    /**
     * Each call builds a new importer, so any repeat behaviour comes from the stored data and
     * preferences.
     */
    private suspend fun import() = SeedImporter(appContext).importIfNeeded(dao)

    @Test
    fun shippedSeedIsImportedOnceWithLegacyEntriesAndDexNumbers() = runBlocking {
        import()
        // Sorted by order so the expected lists are in display order.
        val packs = dao.allPacks().sortedBy { it.order }
        assertEquals(listOf("开心", "难过", "猫猫"), packs.map { it.packageName })
        assertEquals(listOf("builtin.happy", "builtin.sad", "builtin.cat"), packs.map { it.remotePackID })
        assertEquals(setOf("builtin"), packs.map { it.source }.toSet())

        val happy = dao.itemsForPack(packs[0].id)
        // The legacy package repeats (＾▽＾): it is skipped, the two new texts are appended.
        assertEquals(
            listOf("(＾▽＾)", "ヽ(・∀・)ﾉ", "(≧∇≦)ﾉ", "(*^▽^*)", "(◕‿◕)", "٩(◕‿◕｡)۶"),
            happy.map { it.text },
        )
        // Orders stay contiguous from 0 even with the duplicate skipped.
        assertEquals((0..5).toList(), happy.map { it.order })
        assertEquals(
            listOf("happy.1", "happy.2", "happy.3", "happy.4", "builtin.happy.legacy.1", "builtin.happy.legacy.2"),
            happy.map { it.importedFrom },
        )
        assertEquals(listOf("开心", "笑"), happy[0].keywords)
        assertEquals("happy", happy[0].emotion)
        val all = dao.allItems()
        // Every dex number from 1 to 12 is used exactly once.
        assertEquals((1..12).toSet(), all.map { it.dexNumber }.toSet())
        assertEquals(12, all.size)

        import()
        // The second import adds nothing.
        assertEquals(12, dao.itemCount())
        assertEquals(3, dao.packCount())
    }

    @Test
    fun aRisingSeedVersionAddsOnlyTheTextsThatAreNew() = runBlocking {
        import()
        val gone = dao.allItems().single { it.text == "(=^･ω･^=)" }
        dao.deleteItem(gone.id)

        // Same seedVersion as already imported: nothing runs.
        import()
        // The deleted text does not come back while the stored version is unchanged.
        assertEquals(11, dao.itemCount())

        // The stored version below the manifest's (as when seedVersion rises): only the missing
        // text comes back, after the pack's last item, with a number never handed out before.
        appContext.getSharedPreferences("meow", Context.MODE_PRIVATE).edit().putInt("seed.version", 0).commit()
        import()
        assertEquals(12, dao.itemCount())
        assertEquals(3, dao.packCount())
        val back = dao.allItems().single { it.text == gone.text }
        // Placed after the pack's last remaining item, at order 3.
        assertEquals(3, back.order)
        // 13, not a freed number: 12 was already handed out.
        assertEquals(13, back.dexNumber)
    }

    @Test
    fun aPackWithTheSameNameIsStampedInsteadOfDuplicated() = runBlocking {
        // A local pack with the seed pack's name, holding one of its texts.
        dao.insertPack(MojiPackEntity(id = "mine", packageName = "难过", order = 5))
        dao.insertItem(MojiItemEntity(id = "x", text = "(╥﹏╥)", packId = "mine", dexNumber = 1))
        import()
        val sad = dao.allPacks().filter { it.packageName == "难过" }
        // The seed stamps the existing pack with its remote id and source instead of adding a
        // second pack.
        assertEquals(1, sad.size)
        assertEquals("builtin.sad", sad[0].remotePackID)
        assertEquals("builtin", sad[0].source)
        // The text already in the pack is not added again; the others follow it.
        assertEquals(listOf("(╥﹏╥)", "(´；ω；`)", "(｡•́︿•̀｡)"), dao.itemsForPack("mine").map { it.text })
        // The appended items continue the order after the existing one.
        assertEquals(listOf(0, 1, 2), dao.itemsForPack("mine").map { it.order })
    }
}
