package ink.lss.meow.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/** 包元数据 */
@Entity(tableName = "moji_packs")
data class MojiPackEntity(
    @PrimaryKey
    val id: String,
    val packageName: String,
    val order: Int = 0,
    val isEnabled: Boolean = true,
    val createdAt: Long = System.currentTimeMillis(),
    val source: String = "user",
    val remotePackID: String? = null
)
