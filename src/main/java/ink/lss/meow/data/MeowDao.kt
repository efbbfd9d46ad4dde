/*
 * Room data-access interface for the items and packs tables. The observe methods return Flows that
 * Room re-emits whenever the queried table changes, and the suspend methods are one-shot reads and
 * writes. Items are listed by orderInPack ascending, then createdAt, and packs list presets first,
 * then the newest.
 */
package ink.lss.meow.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface MeowDao {

    // ---------- Items ----------
    @Query("SELECT * FROM items ORDER BY orderInPack, createdAt ASC")
    fun observeAllItems(): Flow<List<MojiItemEntity>>

    /**
     * Items are ranked by lastUsedAt, which recordUse sets, and the list is capped at 60 rows by
     * default.
     */
    @Query("SELECT * FROM items ORDER BY lastUsedAt DESC LIMIT :limit")
    fun observeRecent(limit: Int = 60): Flow<List<MojiItemEntity>>

    @Query("SELECT * FROM items WHERE isFavorite = 1 ORDER BY lastUsedAt DESC, createdAt DESC")
    fun observeFavorites(): Flow<List<MojiItemEntity>>

    @Query("SELECT * FROM items WHERE packId = :packId ORDER BY orderInPack, createdAt ASC")
    fun observeItemsForPack(packId: String): Flow<List<MojiItemEntity>>

    /**
     * This is a substring match on text or tags, so an empty query becomes '%%' and matches every
     * row whose text or tags is non-null.
     */
    @Query("SELECT * FROM items WHERE text LIKE '%' || :query || '%' OR tags LIKE '%' || :query || '%' ORDER BY lastUsedAt DESC")
    suspend fun search(query: String): List<MojiItemEntity>

    @Query("SELECT * FROM items WHERE id = :id")
    fun observeItem(id: String): Flow<MojiItemEntity?>

    @Query("SELECT * FROM items ORDER BY orderInPack, createdAt ASC")
    suspend fun allItems(): List<MojiItemEntity>

    /**
     * A row with the same primary key is replaced rather than causing a conflict error.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertItem(item: MojiItemEntity)

    @Update
    suspend fun updateItem(item: MojiItemEntity)

    @Query("DELETE FROM items WHERE id = :id")
    suspend fun deleteItem(id: String)

    /**
     * The flag is flipped inside SQL, so callers do not need to read the row first, and a missing
     * id changes nothing.
     */
    @Query("UPDATE items SET isFavorite = NOT isFavorite WHERE id = :id")
    suspend fun toggleFavorite(id: String)

    /**
     * This bumps the count and the timestamp in one statement; for example, useCount 4 becomes 5
     * and lastUsedAt becomes now.
     */
    @Query("UPDATE items SET useCount = useCount + 1, lastUsedAt = :now WHERE id = :id")
    suspend fun recordUse(id: String, now: Long)

    @Query("DELETE FROM items")
    suspend fun deleteAllItems()

    @Query("SELECT COUNT(*) FROM items")
    suspend fun itemCount(): Int

    // ---------- Packs ----------
    @Query("SELECT * FROM packs ORDER BY isPreset DESC, createdAt DESC")
    fun observePacks(): Flow<List<MojiPackEntity>>

    /**
     * As with insertItem, an existing pack with the same primary key is overwritten.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertPack(pack: MojiPackEntity)

    @Update
    suspend fun updatePack(pack: MojiPackEntity)

    @Query("DELETE FROM packs")
    suspend fun deleteAllPacks()

    @Query("SELECT COUNT(*) FROM packs")
    suspend fun packCount(): Int

    /**
     * 0 when there are no items (MeowDao_Impl's IFNULL), so max + 1 starts at 1.
     */
    @Query("SELECT MAX(dexNumber) FROM packs")
    suspend fun maxDexNumber(): Int

    @Query("SELECT * FROM packs ORDER BY isPreset DESC, createdAt DESC")
    suspend fun allPacks(): List<MojiPackEntity>

    // ---------- Queries ----------

    @Query("SELECT text FROM items WHERE packId = :packId")
    suspend fun textsForPack(packId: String): List<String>

    @Query("SELECT text FROM items")
    suspend fun allTexts(): List<String>

    @Query("SELECT * FROM items WHERE packId = :packId ORDER BY orderInPack, createdAt ASC")
    suspend fun itemsForPack(packId: String): List<MojiItemEntity>

    /**
     * -1 when the pack has no items yet (MeowDao_Impl's IFNULL), so max + 1 gives the first order, 0.
     */
    @Query("SELECT MAX(orderInPack) FROM items WHERE packId = :packId")
    suspend fun maxOrderInPack(packId: String): Int
}
