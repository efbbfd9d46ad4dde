/*
 * Checks DIY rules without opening any screen: RecipeEditor's slot ordering and undo/redo history,
 * saveDiyItem's pack choice, name trimming and keyword splitting, and commitAndClose's rule of
 * saving tags only when they changed. The saveDiyItem test calls freshInstall and writes through
 * the real appDao, with a DexNumberAllocator built on appContext.
 */
package ink.lss.meow.ui

import androidx.compose.runtime.mutableStateOf
import ink.lss.meow.appContext
import ink.lss.meow.appDao
import ink.lss.meow.data.DexNumberAllocator
import ink.lss.meow.data.MojiPackEntity
import ink.lss.meow.data.SlotKind
import ink.lss.meow.freshInstall
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DiyRulesTest {
    @Test
    fun recipeEditorRendersInSlotOrderAndKeepsItsHistory() {
        // Clearing, undoing and redoing an empty editor records nothing, so there is still no
        // history to undo.
        val editor = RecipeEditor()
        editor.clear()
        editor.clearSlot(SlotKind.MOUTH)
        editor.undo()
        editor.redo()
        assertFalse(editor.canUndo)

        editor.set(")", SlotKind.RIGHT_FACE)
        editor.set("ω", SlotKind.MOUTH)
        editor.set("(", SlotKind.LEFT_FACE)
        // Rendering follows slot order, not the order of the set calls.
        assertEquals("(ω)", editor.rendered)
        // Setting an empty string empties the slot.
        editor.set("", SlotKind.MOUTH)
        assertEquals("()", editor.rendered)
        editor.clearSlot(SlotKind.MOUTH)
        // Four entries are the three sets plus the empty set; clearing the already empty mouth
        // adds none.
        assertEquals(4, editor.undoStack.size)

        // Undoing the empty set and then the left face leaves "ω)".
        editor.undo()
        editor.undo()
        assertEquals("ω)", editor.rendered)
        assertTrue(editor.canRedo)
        // Loading replaces every slot and drops the redo history, yet a single undo takes it back.
        editor.load(mapOf(SlotKind.LEFT_EYE to "◕"))
        assertEquals("◕", editor.rendered)
        assertFalse(editor.canRedo)
        editor.undo()
        assertEquals("ω)", editor.rendered)
    }

    @Test
    fun saveDiyItemCreatesAPackWhenNoneOrAStaleOneIsChosen() = runBlocking {
        freshInstall()
        val dao = appDao
        dao.insertPack(MojiPackEntity(id = "old", packageName = "旧"))
        val packs = mutableStateOf(dao.allPacks())
        var saved = 0
        // The chosen pack id "gone" is not among packs, so a new pack is made. Its name trims to
        // "新包", and the keyword text splits on ASCII and full-width commas, trims each part and
        // drops empties, giving a and b.
        saveDiyItem(
            dao, DexNumberAllocator(appContext), "(•‿•)", { saved++ },
            mutableStateOf("gone"), packs, mutableStateOf("  新包 "), mutableStateOf(",a ,， b,"),
        )
        assertEquals(1, saved)
        val pack = dao.allPacks().single { it.id != "old" }
        assertEquals("新包", pack.packageName)
        // The new pack comes after "old", and the item gets dex number 1.
        assertEquals(1, pack.order)
        val item = dao.itemsForPack(pack.id).single()
        assertEquals(listOf("a", "b"), item.keywords)
        assertTrue(item.isDiy)
        assertEquals(1, item.dexNumber)
    }

    @Test
    fun tagsAreSavedOnlyWhenTheyChanged() {
        val saves = mutableListOf<List<String>>()
        var closed = 0
        // The first call has unchanged tags and saves nothing; the second saves the new list. Both
        // calls close.
        commitAndClose(listOf("a"), { saves += it }, { closed++ }, mutableStateOf(listOf("a")))
        commitAndClose(listOf("a"), { saves += it }, { closed++ }, mutableStateOf(listOf("a", "b")))
        assertEquals(listOf(listOf("a", "b")), saves)
        assertEquals(2, closed)
    }
}
