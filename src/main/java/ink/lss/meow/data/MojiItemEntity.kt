/*
 * Describes one row of the `items` table, which belongs to a pack through `packId`; deleting that
 * pack removes the row through the cascade. Every field except `id` and `packId` has a default,
 * and `createdAt` takes the clock at construction time. `equals` is written by hand because the
 * data-class default would compare the `image` ByteArray by reference. `hashCode` uses only `id`,
 * which stays consistent with `equals` because equal entities always share an id.
 */
package ink.lss.meow.data

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * 一条表情条目（items 表），归属于某个表情包。
 */
@Entity(
    tableName = "items",
    foreignKeys = [
        ForeignKey(
            entity = MojiPackEntity::class,
            parentColumns = ["id"],
            childColumns = ["packId"],
            onDelete = ForeignKey.CASCADE
        )
    ],
    indices = [Index("packId"), Index("dexNumber")]
)
data class MojiItemEntity(
    @PrimaryKey val id: String,
    /** 条目的载荷形态，默认 "text" */
    val kind: String = "text",
    val text: String? = null,
    val image: ByteArray? = null,
    val imageFormat: String? = null,
    val keywords: List<String> = emptyList(),
    /** 可空 */
    val emotion: String? = null,
    val tags: List<String> = emptyList(),
    val useCount: Int = 0,
    val lastUsedAt: Long? = null,
    val isFavorite: Boolean = false,
    val isDiy: Boolean = false,
    val order: Int = 0,
    val createdAt: Long = System.currentTimeMillis(),
    val importedFrom: String? = null,
    val dexNumber: Int = 0,
    val packId: String
) {
    /** 图片字节按内容比较，其余字段逐一比较。 */
    override fun equals(other: Any?): Boolean {
        // Same reference: equal without checking any fields.
        if (this === other) return true
        if (other !is MojiItemEntity) return false
        // Compares all seventeen fields, with `image` going through `imageEquals`. Two entities
        // with the same id but different content are unequal yet share a hash code, which the
        // hashing contract allows.
        return id == other.id && kind == other.kind && text == other.text &&
            imageEquals(other.image) && imageFormat == other.imageFormat &&
            keywords == other.keywords && emotion == other.emotion && tags == other.tags &&
            useCount == other.useCount && lastUsedAt == other.lastUsedAt &&
            isFavorite == other.isFavorite && isDiy == other.isDiy && order == other.order &&
            createdAt == other.createdAt && importedFrom == other.importedFrom &&
            dexNumber == other.dexNumber && packId == other.packId
    }

    /** 只取 id，与 equals 保持一致。 */
    override fun hashCode(): Int = id.hashCode()

    /**
     * Compares by content, not by identity. Two separate arrays holding [1, 2] are equal here.
     */
    private fun imageEquals(otherImage: ByteArray?): Boolean {
        // If this image is null, the result is true only when the other is also null.
        val image = this.image ?: return otherImage == null
        // A non-null image never equals a null one.
        if (otherImage == null) return false
        // Byte-by-byte comparison. Arrays of different lengths are never equal.
        return image.contentEquals(otherImage)
    }
}
