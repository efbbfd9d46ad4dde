/*
 * Checks small data rules without the UI. SlotKind's JSON keys round-trip and its next chain ends
 * at ACCESSORY, StringListConverter's JSON round trip and failure, and DiyLibrary with shipped
 * assets and without them. The last test checks that DexNumberAllocator always hands out a number
 * above both its stored mark and the largest number in the database.
 */
package ink.lss.meow.data

import android.content.Context
import android.content.ContextWrapper
import android.content.res.AssetManager
import ink.lss.meow.appContext
import ink.lss.meow.appDao
import ink.lss.meow.freshInstall
import kotlinx.coroutines.runBlocking
import org.json.JSONException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DataRulesTest {
    @Test
    fun slotKeysAreInverseAndNextEndsAtTheLastSlot() {
        // fromJsonKey must invert jsonKey for every slot, and an unknown key gives null.
        SlotKind.entries.forEach { assertEquals(it, SlotKind.fromJsonKey(it.jsonKey)) }
        assertNull(SlotKind.fromJsonKey("nose"))
        assertEquals(SlotKind.LEFT_EYE, SlotKind.LEFT_FACE.next)
        assertNull(SlotKind.ACCESSORY.next)
    }

    @Test
    fun stringListsRoundTripAndBadJsonThrows() {
        val converter = StringListConverter()
        assertEquals("[]", converter.fromList(emptyList()))
        // Contains a comma, quotes and a non-ASCII character, so the test relies on JSON escaping
        // rather than splitting.
        val list = listOf("a,b", "\"q\"", "猫")
        assertEquals(list, converter.toList(converter.fromList(list)))
        assertThrows(JSONException::class.java) { converter.toList("not json") }
    }

    @Test
    fun diyLibraryReadsTheShippedFilesAndFallsBackWithoutThem() {
        val shipped = DiyLibrary(appContext)
        assertEquals(listOf("(", "ʕ", "(*"), shipped.parts(SlotKind.LEFT_FACE).map { it.text })
        assertEquals(listOf("圆"), shipped.parts(SlotKind.LEFT_FACE)[0].tags)
        assertEquals(listOf("微笑", "小熊", "大哭"), shipped.templates.map { it.name })
        assertEquals("(╥﹏╥)", shipped.templates[2].rendered)

        @Suppress("DEPRECATION")
        val empty = object : ContextWrapper(appContext) {
            // An AssetManager made by reflection has no asset files, so DiyLibrary must use its
            // built-in fallback.
            override fun getAssets(): AssetManager = AssetManager::class.java.getDeclaredConstructor().newInstance()
        }
        val fallback = DiyLibrary(empty)
        // The fallback part list differs from the shipped one, which shows the shipped file was
        // not read.
        assertEquals(listOf("(", "(*"), fallback.parts(SlotKind.LEFT_FACE).map { it.text })
        assertEquals(emptyList<RecipeTemplate>(), fallback.templates)
        assertEquals(listOf("♡", "✿", "★"), fallback.symbols.map { it.text })
    }

    @Test
    fun dexNumbersStayAheadOfTheStoredMarkAndTheDatabase() = runBlocking {
        freshInstall()
        val dao = appDao
        val allocator = DexNumberAllocator(appContext)
        // An empty database and no stored mark give 1.
        assertEquals(1, allocator.next(dao))
        dao.insertPack(MojiPackEntity(id = "p", packageName = "p"))
        dao.insertItem(MojiItemEntity(id = "i", packId = "p", dexNumber = 9))
        // The largest stored dex is 9, so the next is 10.
        assertEquals(10, allocator.next(dao))
        allocator.raiseTo(3)
        // raiseTo never lowers the mark: 3 is below the 10 already handed out, so the next is 11.
        assertEquals(11, allocator.next(dao))
        allocator.raiseTo(20)
        assertEquals(21, allocator.next(dao))
        // The last number handed out is stored in the "meow" preferences under dex.highWater.
        assertEquals(21, appContext.getSharedPreferences("meow", Context.MODE_PRIVATE).getInt("dex.highWater", 0))
    }
}
