/*
 * Defines the schema and lifecycle hooks for a database of two tables, `packs` and `items`, and
 * hands out one shared DAO. The open delegate creates both tables on a fresh database and turns on
 * foreign keys and change tracking on every open. On validation it compares the expected columns,
 * keys and indices of each table with what it reads from the connection, and fails with an
 * Expected/Found message at the first mismatch. `createInvalidationTracker` and `clearAllTables`
 * list the same two tables, so they must stay in step with `createAllTables`.
 */
package ink.lss.meow.data

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

class MeowDatabase_Impl : MeowDatabase() {
  /**
   * Built on the first `dao()` call and reused afterwards. Kotlin's default `lazy` is
   * synchronized, so concurrent first calls still get one instance.
   */
  private val _meowDao by lazy {
    MeowDao_Impl(this)
  }

  override fun createOpenDelegate(): RoomOpenDelegate {
    // The first hash is the value `createAllTables` stores in `room_master_table`, so the two must
    // change together.
    val _openDelegate = object : RoomOpenDelegate(2,
        "76a0e0eb8142449fd7a6919ce0436698", "e481b10ae9755524194d11de8880a758") {
      public override fun createAllTables(db: SQLiteConnection) {
        db.execSQL("CREATE TABLE IF NOT EXISTS `packs` (`id` TEXT NOT NULL, `packageName` TEXT NOT NULL, `order` INTEGER NOT NULL, `isEnabled` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, `source` TEXT NOT NULL, `remotePackID` TEXT, PRIMARY KEY(`id`))")
        // `packId` references `packs.id` with ON DELETE CASCADE, so deleting a pack removes its
        // items. This only happens while foreign keys are enabled, which `onOpen` does.
        db.execSQL("CREATE TABLE IF NOT EXISTS `items` (`id` TEXT NOT NULL, `kind` TEXT NOT NULL, `text` TEXT, `image` BLOB, `imageFormat` TEXT, `keywords` TEXT NOT NULL, `emotion` TEXT, `tags` TEXT NOT NULL, `useCount` INTEGER NOT NULL, `lastUsedAt` INTEGER, `isFavorite` INTEGER NOT NULL, `isDiy` INTEGER NOT NULL, `order` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, `importedFrom` TEXT, `dexNumber` INTEGER NOT NULL, `packId` TEXT NOT NULL, PRIMARY KEY(`id`), FOREIGN KEY(`packId`) REFERENCES `packs`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_items_packId` ON `items` (`packId`)")
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_items_dexNumber` ON `items` (`dexNumber`)")
        // `room_master_table` holds the single row whose `identity_hash` equals the delegate's
        // first hash. INSERT OR REPLACE keeps it at one row if this runs again.
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '76a0e0eb8142449fd7a6919ce0436698')")
      }

      public override fun dropAllTables(db: SQLiteConnection) {
        // Only the two entity tables are dropped; `room_master_table` is left in place.
        db.execSQL("DROP TABLE IF EXISTS `packs`")
        db.execSQL("DROP TABLE IF EXISTS `items`")
      }

      public override fun onCreate(db: SQLiteConnection) {
      }

      public override fun onOpen(db: SQLiteConnection) {
        // SQLite leaves foreign-key enforcement off for each new connection, so this runs on every
        // open. Without it the cascade on `items.packId` would never fire.
        db.execSQL("PRAGMA foreign_keys = ON")
        // Starts tracking the tables named in `createInvalidationTracker`, so observers of `packs`
        // or `items` are notified of writes.
        internalInitInvalidationTracker(db)
      }

      public override fun onPreMigrate(db: SQLiteConnection) {
        // Runs before any migration step. The shadow-table map below is empty, so this schema
        // declares no full-text tables of its own.
        dropFtsSyncTriggers(db)
      }

      public override fun onPostMigrate(db: SQLiteConnection) {
      }

      // Builds the expected `TableInfo` for each table, reads the actual one, and compares them.
      // `packs` is checked first, so a mismatch there hides any mismatch in `items`.
      public override fun onValidateSchema(db: SQLiteConnection): ValidationResult {
        val _columnsPacks: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // The arguments are: name, declared type, not-null, position in the primary key (1 means
        // the only key column, 0 means not a key column), and no default value.
        _columnsPacks.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPacks.put("packageName", TableInfo.Column("packageName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPacks.put("order", TableInfo.Column("order", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPacks.put("isEnabled", TableInfo.Column("isEnabled", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPacks.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPacks.put("source", TableInfo.Column("source", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // `remotePackID` is the only nullable column in `packs`, matching the missing NOT NULL in
        // the CREATE statement.
        _columnsPacks.put("remotePackID", TableInfo.Column("remotePackID", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysPacks: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesPacks: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoPacks: TableInfo = TableInfo("packs", _columnsPacks, _foreignKeysPacks,
            _indicesPacks)
        val _existingPacks: TableInfo = read(db, "packs")
        // Equality covers columns, foreign keys and indices, so a change in nullability or a
        // missing index alone fails validation.
        if (!_infoPacks.equals(_existingPacks)) {
          return ValidationResult(false, "packs(ink.lss.meow.data.MojiPackEntity).\n Expected:\n" +
              _infoPacks + "\n Found:\n" + _existingPacks)
        }
        val _columnsItems: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsItems.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsItems.put("kind", TableInfo.Column("kind", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsItems.put("text", TableInfo.Column("text", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsItems.put("image", TableInfo.Column("image", "BLOB", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsItems.put("imageFormat", TableInfo.Column("imageFormat", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsItems.put("keywords", TableInfo.Column("keywords", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsItems.put("emotion", TableInfo.Column("emotion", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsItems.put("tags", TableInfo.Column("tags", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsItems.put("useCount", TableInfo.Column("useCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsItems.put("lastUsedAt", TableInfo.Column("lastUsedAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsItems.put("isFavorite", TableInfo.Column("isFavorite", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsItems.put("isDiy", TableInfo.Column("isDiy", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsItems.put("order", TableInfo.Column("order", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsItems.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsItems.put("importedFrom", TableInfo.Column("importedFrom", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsItems.put("dexNumber", TableInfo.Column("dexNumber", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsItems.put("packId", TableInfo.Column("packId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysItems: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        // The arguments are: referenced table, on-delete action, on-update action, child columns,
        // parent columns. They must match the FOREIGN KEY clause in `createAllTables`.
        _foreignKeysItems.add(TableInfo.ForeignKey("packs", "CASCADE", "NO ACTION",
            listOf("packId"), listOf("id")))
        val _indicesItems: MutableSet<TableInfo.Index> = mutableSetOf()
        // Both indices are non-unique, ascending and single-column, and their names match the
        // CREATE INDEX statements.
        _indicesItems.add(TableInfo.Index("index_items_packId", false, listOf("packId"),
            listOf("ASC")))
        _indicesItems.add(TableInfo.Index("index_items_dexNumber", false, listOf("dexNumber"),
            listOf("ASC")))
        val _infoItems: TableInfo = TableInfo("items", _columnsItems, _foreignKeysItems,
            _indicesItems)
        val _existingItems: TableInfo = read(db, "items")
        if (!_infoItems.equals(_existingItems)) {
          return ValidationResult(false, "items(ink.lss.meow.data.MojiItemEntity).\n Expected:\n" +
              _infoItems + "\n Found:\n" + _existingItems)
        }
        // Success is reached only when both tables match, and it carries no message.
        return ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    // Both maps are empty because there are no full-text shadow tables and no views, so only
    // `packs` and `items` are observed.
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, MutableSet<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "packs", "items")
  }

  public override fun clearAllTables() {
    // `true` signals that these tables use foreign keys, as `items` does toward `packs`.
    super.performClear(true, "packs", "items")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    // The converter list comes from `MeowDao_Impl`. The entity's `keywords` and `tags` are
    // `List<String>` while their columns are declared TEXT.
    _typeConvertersMap.put(MeowDao::class, MeowDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override
      fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    // Returns an empty set, so no auto-migration specs are required.
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override
      fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> {
    // Returns an empty list, so this database contributes no automatic migrations.
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Every call returns the same lazily built DAO.
   */
  public override fun dao(): MeowDao = _meowDao
}
