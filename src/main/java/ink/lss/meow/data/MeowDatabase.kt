/*
 * Room database over the items and packs tables at schema version 2, shared process-wide through
 * get().
 */
package ink.lss.meow.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

@Database(
    entities = [MojiItemEntity::class, MojiPackEntity::class],
    version = 2,
    exportSchema = false,
)
abstract class MeowDatabase : RoomDatabase() {
    abstract fun dao(): MeowDao

    companion object {
        /**
         * Adds isDiy with default 0, so rows from a version 1 database are kept and read as
         * non-DIY.
         */
        private val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE items ADD COLUMN isDiy INTEGER NOT NULL DEFAULT 0")
            }
        }

        @Volatile
        private var instance: MeowDatabase? = null

        /**
         * Double-checked locking creates the instance only once, and using applicationContext
         * avoids holding on to the caller's Activity.
         */
        fun get(context: Context): MeowDatabase = instance ?: synchronized(this) {
            instance ?: Room.databaseBuilder(
                context.applicationContext,
                MeowDatabase::class.java,
                "meow.db",
            ).addMigrations(MIGRATION_1_2).build().also { instance = it }
        }
    }
}
