/*
 * Hands out increasing dex numbers that are not reused after deletion. It keeps a high-water mark
 * in SharedPreferences and takes the larger of that mark and the database maximum. raiseTo lets a
 * restore lift the mark.
 */
package ink.lss.meow.data

import android.content.Context

/**
 * 图鉴编号分配器。删除不回收编号。
 * 高水位存 SharedPreferences，每次分配取 max(高水位, 全库最大号) 作基准。
 */
class DexNumberAllocator(context: Context) {
    private val prefs = context.applicationContext
        .getSharedPreferences("meow", Context.MODE_PRIVATE)

    /** 分配下一个编号：max(持久化高水位, 全库最大号) + 1，并提交新高水位。 */
    suspend fun next(dao: MeowDao): Int {
        // Example: stored mark 5 and database maximum 3 give 6. Committing 6 keeps that number
        // from coming back after the item is deleted.
        val value = maxOf(prefs.getInt(KEY, 0), dao.maxDexNumber()) + 1
        commit(value)
        return value
    }

    /** 抬高持久化高水位（仅在更高时生效）。 */
    fun raiseTo(value: Int) = commit(value)

    private fun commit(value: Int) {
        // The comparison keeps the mark from ever decreasing, and apply writes in the background.
        if (value > prefs.getInt(KEY, 0)) prefs.edit().putInt(KEY, value).apply()
    }

    private companion object {
        const val KEY = "dex.highWater"
    }
}
