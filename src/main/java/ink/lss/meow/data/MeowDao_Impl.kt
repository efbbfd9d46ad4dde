/*
 * Implements MeowDao over a Room database holding two tables, packs and items. On write it turns
 * each entity into statement parameters, and on read it turns each result row back into an entity.
 * Inserts and whole-entity updates go through four adapters built once in init, while counter,
 * favorite and delete changes run their own UPDATE or DELETE statements; every write runs through
 * performSuspending in a read-write transaction. One-shot reads run on a read-only connection
 * without a transaction. Observe methods wrap the same kind of query in createFlow, so it runs
 * again whenever a table it names changes. One StringListConverter serves every write and every
 * read, so the keywords and tags columns keep a single text format.
 */
package ink.lss.meow.data

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

/**
 * Holds one database handle and four statement adapters, all set once in init and never
 * reassigned. Every public method either hands an adapter to a suspending write, or prepares its
 * own SQL, binds the parameters by position, steps the statement and closes it before returning.
 */
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class MeowDao_Impl(
  __db: RoomDatabase,
) : MeowDao {
  /**
   * Every method passes this handle to performSuspending or createFlow, and those calls take a
   * connection from it. No method here opens or closes connections itself.
   */
  private val __db: RoomDatabase

  /**
   * Writers call fromList to flatten a list into one text value, and readers call toList on that
   * text. Because both sides use this same instance, a list written by an adapter reads back
   * through the same conversion.
   */
  private val __stringListConverter: StringListConverter = StringListConverter()

  /**
   * Writes a whole MojiPackEntity as a new row of packs, binding all seven columns from the
   * entity.
   */
  private val __insertAdapterOfMojiPackEntity: EntityInsertAdapter<MojiPackEntity>

  /**
   * Writes a whole MojiItemEntity as a new row of items, binding all seventeen columns, including
   * the two list columns through the converter.
   */
  private val __insertAdapterOfMojiItemEntity: EntityInsertAdapter<MojiItemEntity>

  /**
   * Rewrites every column of the packs row whose id equals the entity's id.
   */
  private val __updateAdapterOfMojiPackEntity: EntityDeleteOrUpdateAdapter<MojiPackEntity>

  /**
   * Rewrites every column of the items row whose id equals the entity's id.
   */
  private val __updateAdapterOfMojiItemEntity: EntityDeleteOrUpdateAdapter<MojiItemEntity>
  /**
   * The adapters only hold SQL text and bind logic. Nothing touches the database until insert or
   * handle is called with a connection.
   */
  init {
    this.__db = __db
    // The placeholders in this SQL are numbered in the order of the column list, and bind fills
    // them in that same order, so adding or moving a column means changing both together.
    this.__insertAdapterOfMojiPackEntity = object : EntityInsertAdapter<MojiPackEntity>() {
      // OR ABORT makes a constraint violation abort just this statement and surface as an
      // exception from insertPack, rather than replacing or skipping the row.
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `packs` (`id`,`packageName`,`order`,`isEnabled`,`createdAt`,`source`,`remotePackID`) VALUES (?,?,?,?,?,?,?)"

      // Fills placeholders 1 to 7 in the column order of the INSERT. For example, id goes to 1 and
      // remotePackID goes to 7.
      protected override fun bind(statement: SQLiteStatement, entity: MojiPackEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.packageName)
        statement.bindLong(3, entity.order.toLong())
        // SQLite has no boolean type, so isEnabled is stored as the integer 1 for true and 0 for
        // false. The readers turn it back by testing for nonzero.
        val _tmp: Int = if (entity.isEnabled) 1 else 0
        statement.bindLong(4, _tmp.toLong())
        statement.bindLong(5, entity.createdAt)
        statement.bindText(6, entity.source)
        // remotePackID is the only nullable pack field. A null becomes SQL NULL instead of text,
        // and the readers check isNull on this column before calling getText.
        val _tmpRemotePackID: String? = entity.remotePackID
        if (_tmpRemotePackID == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpRemotePackID)
        }
      }
    }
    // The column list runs from id to packId, giving seventeen placeholders. bind below must
    // supply exactly these seventeen positions.
    this.__insertAdapterOfMojiItemEntity = object : EntityInsertAdapter<MojiItemEntity>() {
      // As with packs, OR ABORT turns a constraint violation into an exception from insertItem,
      // and no row is written.
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `items` (`id`,`kind`,`text`,`image`,`imageFormat`,`keywords`,`emotion`,`tags`,`useCount`,`lastUsedAt`,`isFavorite`,`isDiy`,`order`,`createdAt`,`importedFrom`,`dexNumber`,`packId`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Nullable fields (text, image, imageFormat, emotion, lastUsedAt, importedFrom) each bind
      // NULL when absent. Every other field binds directly, after any Int to Long or Boolean to
      // 1/0 widening.
      protected override fun bind(statement: SQLiteStatement, entity: MojiItemEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.kind)
        val _tmpText: String? = entity.text
        if (_tmpText == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpText)
        }
        // image is bound as a BLOB. The readers take it back with getBlob after checking isNull.
        val _tmpImage: ByteArray? = entity.image
        if (_tmpImage == null) {
          statement.bindNull(4)
        } else {
          statement.bindBlob(4, _tmpImage)
        }
        val _tmpImageFormat: String? = entity.imageFormat
        if (_tmpImageFormat == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpImageFormat)
        }
        // The keywords list is stored as the single text that fromList returns, and the bound
        // value is passed to bindText as a String.
        statement.bindText(6, __stringListConverter.fromList(entity.keywords))
        val _tmpEmotion: String? = entity.emotion
        if (_tmpEmotion == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpEmotion)
        }
        // tags use the same converter as keywords, so search can run LIKE against both columns in
        // the same stored form.
        statement.bindText(8, __stringListConverter.fromList(entity.tags))
        statement.bindLong(9, entity.useCount.toLong())
        // A null lastUsedAt is stored as NULL. observeRecent selects only rows where this column
        // IS NOT NULL, so an item written with null stays out of the recent list until recordUse
        // sets it.
        val _tmpLastUsedAt: Long? = entity.lastUsedAt
        if (_tmpLastUsedAt == null) {
          statement.bindNull(10)
        } else {
          statement.bindLong(10, _tmpLastUsedAt)
        }
        // isFavorite and isDiy are both stored as 1 or 0. observeFavorites matches isFavorite = 1
        // exactly, which agrees with the values written here.
        val _tmp: Int = if (entity.isFavorite) 1 else 0
        statement.bindLong(11, _tmp.toLong())
        val _tmp_1: Int = if (entity.isDiy) 1 else 0
        statement.bindLong(12, _tmp_1.toLong())
        statement.bindLong(13, entity.order.toLong())
        statement.bindLong(14, entity.createdAt)
        val _tmpImportedFrom: String? = entity.importedFrom
        if (_tmpImportedFrom == null) {
          statement.bindNull(15)
        } else {
          statement.bindText(15, _tmpImportedFrom)
        }
        // dexNumber is an Int widened to Long. observeAllItems and search sort by this column.
        statement.bindLong(16, entity.dexNumber.toLong())
        // packId is bound last, at placeholder 17, matching its position at the end of the column
        // list.
        statement.bindText(17, entity.packId)
      }
    }
    // Besides the seven SET placeholders, this SQL has an eighth placeholder in the WHERE clause,
    // which selects the row to change.
    this.__updateAdapterOfMojiPackEntity = object : EntityDeleteOrUpdateAdapter<MojiPackEntity>() {
      // The row is found by the entity's own id, and id is then set to that same value. A call
      // through this path therefore never changes which id a row has. OR ABORT makes a constraint
      // violation throw.
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `packs` SET `id` = ?,`packageName` = ?,`order` = ?,`isEnabled` = ?,`createdAt` = ?,`source` = ?,`remotePackID` = ? WHERE `id` = ?"

      // Positions 1 to 7 repeat the insert bindings exactly. Position 8 feeds the WHERE clause.
      protected override fun bind(statement: SQLiteStatement, entity: MojiPackEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.packageName)
        statement.bindLong(3, entity.order.toLong())
        val _tmp: Int = if (entity.isEnabled) 1 else 0
        statement.bindLong(4, _tmp.toLong())
        statement.bindLong(5, entity.createdAt)
        statement.bindText(6, entity.source)
        val _tmpRemotePackID: String? = entity.remotePackID
        if (_tmpRemotePackID == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpRemotePackID)
        }
        // The WHERE id comes from the same entity as the SET id. An entity whose id matches no row
        // updates nothing, and no error is raised.
        statement.bindText(8, entity.id)
      }
    }
    // Same layout as the pack update, with seventeen SET placeholders and the WHERE id at position
    // 18.
    this.__updateAdapterOfMojiItemEntity = object : EntityDeleteOrUpdateAdapter<MojiItemEntity>() {
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `items` SET `id` = ?,`kind` = ?,`text` = ?,`image` = ?,`imageFormat` = ?,`keywords` = ?,`emotion` = ?,`tags` = ?,`useCount` = ?,`lastUsedAt` = ?,`isFavorite` = ?,`isDiy` = ?,`order` = ?,`createdAt` = ?,`importedFrom` = ?,`dexNumber` = ?,`packId` = ? WHERE `id` = ?"

      // Positions 1 to 17 mirror the item insert binding field for field. The only addition is the
      // id bound again for the WHERE clause.
      protected override fun bind(statement: SQLiteStatement, entity: MojiItemEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.kind)
        val _tmpText: String? = entity.text
        if (_tmpText == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpText)
        }
        val _tmpImage: ByteArray? = entity.image
        if (_tmpImage == null) {
          statement.bindNull(4)
        } else {
          statement.bindBlob(4, _tmpImage)
        }
        val _tmpImageFormat: String? = entity.imageFormat
        if (_tmpImageFormat == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpImageFormat)
        }
        // Keywords and tags are flattened through the same converter as on insert, so an updated
        // row stays readable by toList.
        statement.bindText(6, __stringListConverter.fromList(entity.keywords))
        val _tmpEmotion: String? = entity.emotion
        if (_tmpEmotion == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpEmotion)
        }
        statement.bindText(8, __stringListConverter.fromList(entity.tags))
        statement.bindLong(9, entity.useCount.toLong())
        val _tmpLastUsedAt: Long? = entity.lastUsedAt
        if (_tmpLastUsedAt == null) {
          statement.bindNull(10)
        } else {
          statement.bindLong(10, _tmpLastUsedAt)
        }
        val _tmp: Int = if (entity.isFavorite) 1 else 0
        statement.bindLong(11, _tmp.toLong())
        val _tmp_1: Int = if (entity.isDiy) 1 else 0
        statement.bindLong(12, _tmp_1.toLong())
        statement.bindLong(13, entity.order.toLong())
        statement.bindLong(14, entity.createdAt)
        val _tmpImportedFrom: String? = entity.importedFrom
        if (_tmpImportedFrom == null) {
          statement.bindNull(15)
        } else {
          statement.bindText(15, _tmpImportedFrom)
        }
        statement.bindLong(16, entity.dexNumber.toLong())
        statement.bindText(17, entity.packId)
        // The eighteenth placeholder is the WHERE id. If the entity's id is not in items, no row
        // changes and updateItem still returns normally.
        statement.bindText(18, entity.id)
      }
    }
  }

  /**
   * The two flags passed to performSuspending are false for read-only and true for transaction, so
   * the insert runs on a writable connection inside a transaction. If the adapter throws, the
   * transaction is not committed.
   */
  public override suspend fun insertPack(pack: MojiPackEntity): Unit = performSuspending(__db, false,
      true) { _connection ->
    __insertAdapterOfMojiPackEntity.insert(_connection, pack)
  }

  /**
   * Runs the item insert in the same kind of write transaction as insertPack. A constraint
   * violation from OR ABORT propagates to the caller as an exception.
   */
  public override suspend fun insertItem(item: MojiItemEntity): Unit = performSuspending(__db,
      false, true) { _connection ->
    __insertAdapterOfMojiItemEntity.insert(_connection, item)
  }

  /**
   * Runs the whole-row pack update inside a write transaction. Any count of rows the adapter
   * reports is discarded, so a caller cannot tell whether a row matched.
   */
  public override suspend fun updatePack(pack: MojiPackEntity): Unit = performSuspending(__db,
      false, true) { _connection ->
    __updateAdapterOfMojiPackEntity.handle(_connection, pack)
  }

  /**
   * Runs the whole-row item update inside a write transaction. As with updatePack, an id that
   * matches no row is silently a no-op.
   */
  public override suspend fun updateItem(item: MojiItemEntity): Unit = performSuspending(__db,
      false, true) { _connection ->
    __updateAdapterOfMojiItemEntity.handle(_connection, item)
  }

  /**
   * Returns a Flow that runs the query when collected and runs it again after each change to the
   * packs table. Changes to items do not trigger it.
   */
  public override fun observePacks(): Flow<List<MojiPackEntity>> {
    // order is quoted with backticks because ORDER is an SQL keyword. Packs with equal order
    // values come back in whatever order SQLite picks.
    val _sql: String = "SELECT * FROM packs ORDER BY `order`"
    // The false argument runs each query outside a transaction. The table array names what to
    // watch, so only writes to packs cause a new emission.
    return createFlow(__db, false, arrayOf("packs")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // The finally block closes the statement on every path, including a missing column or a
      // failed step, so a prepared statement is never left open.
      try {
        // Columns are looked up by name rather than by position, so the SELECT * column order does
        // not matter. A column that is absent throws before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfPackageName: Int = getColumnIndexOrThrow(_stmt, "packageName")
        val _columnIndexOfOrder: Int = getColumnIndexOrThrow(_stmt, "order")
        val _columnIndexOfIsEnabled: Int = getColumnIndexOrThrow(_stmt, "isEnabled")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfRemotePackID: Int = getColumnIndexOrThrow(_stmt, "remotePackID")
        val _result: MutableList<MojiPackEntity> = mutableListOf()
        // Each step advances to the next row and returns false after the last one. An empty table
        // leaves the loop without a pass and yields an empty list.
        while (_stmt.step()) {
          val _item: MojiPackEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpPackageName: String
          _tmpPackageName = _stmt.getText(_columnIndexOfPackageName)
          val _tmpOrder: Int
          // SQLite hands integers back as Long, and toInt keeps only the low 32 bits. A stored 5
          // becomes 5, while a value beyond Int range would not round-trip.
          _tmpOrder = _stmt.getLong(_columnIndexOfOrder).toInt()
          val _tmpIsEnabled: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsEnabled).toInt()
          // Any nonzero value reads as true. For example, a stored 1 gives true and a stored 0
          // gives false.
          _tmpIsEnabled = _tmp != 0
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpSource: String
          _tmpSource = _stmt.getText(_columnIndexOfSource)
          // Checking isNull first keeps a SQL NULL as Kotlin null instead of calling getText on
          // it.
          val _tmpRemotePackID: String?
          if (_stmt.isNull(_columnIndexOfRemotePackID)) {
            _tmpRemotePackID = null
          } else {
            _tmpRemotePackID = _stmt.getText(_columnIndexOfRemotePackID)
          }
          // The arguments are positional. Their order must match the MojiPackEntity constructor
          // (id, packageName, order, isEnabled, createdAt, source, remotePackID).
          _item = MojiPackEntity(_tmpId,_tmpPackageName,_tmpOrder,_tmpIsEnabled,_tmpCreatedAt,_tmpSource,_tmpRemotePackID)
          _result.add(_item)
        }
        // The list is the value of the try block, so it is returned after finally closes the
        // statement.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Same row mapping as observePacks, run once and returned as a list. The query has no ORDER BY,
   * so the order of the list is whatever SQLite returns.
   */
  public override suspend fun allPacks(): List<MojiPackEntity> {
    val _sql: String = "SELECT * FROM packs"
    // The flags true and false run this read on a read-only connection without a transaction.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfPackageName: Int = getColumnIndexOrThrow(_stmt, "packageName")
        val _columnIndexOfOrder: Int = getColumnIndexOrThrow(_stmt, "order")
        val _columnIndexOfIsEnabled: Int = getColumnIndexOrThrow(_stmt, "isEnabled")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfRemotePackID: Int = getColumnIndexOrThrow(_stmt, "remotePackID")
        val _result: MutableList<MojiPackEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: MojiPackEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpPackageName: String
          _tmpPackageName = _stmt.getText(_columnIndexOfPackageName)
          val _tmpOrder: Int
          _tmpOrder = _stmt.getLong(_columnIndexOfOrder).toInt()
          val _tmpIsEnabled: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsEnabled).toInt()
          _tmpIsEnabled = _tmp != 0
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpSource: String
          _tmpSource = _stmt.getText(_columnIndexOfSource)
          val _tmpRemotePackID: String?
          if (_stmt.isNull(_columnIndexOfRemotePackID)) {
            _tmpRemotePackID = null
          } else {
            _tmpRemotePackID = _stmt.getText(_columnIndexOfRemotePackID)
          }
          _item = MojiPackEntity(_tmpId,_tmpPackageName,_tmpOrder,_tmpIsEnabled,_tmpCreatedAt,_tmpSource,_tmpRemotePackID)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts the rows in packs with one aggregate query, run on a read-only connection.
   */
  public override suspend fun packCount(): Int {
    val _sql: String = "SELECT COUNT(*) FROM packs"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        // COUNT(*) without GROUP BY always returns exactly one row, so step succeeds and column 0
        // holds the count. The 0 in the else branch only covers a step that finds no row.
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Reads the items of one pack once, ordered by their order column. An unknown packId yields an
   * empty list.
   */
  public override suspend fun itemsForPack(packId: String): List<MojiItemEntity> {
    val _sql: String = "SELECT * FROM items WHERE packId = ? ORDER BY `order`"
    // Read-only and outside a transaction, like the other one-shot reads.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // SQLite parameters start at 1, and this query has just one, the packId.
        _stmt.bindText(_argIndex, packId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfImage: Int = getColumnIndexOrThrow(_stmt, "image")
        val _columnIndexOfImageFormat: Int = getColumnIndexOrThrow(_stmt, "imageFormat")
        val _columnIndexOfKeywords: Int = getColumnIndexOrThrow(_stmt, "keywords")
        val _columnIndexOfEmotion: Int = getColumnIndexOrThrow(_stmt, "emotion")
        val _columnIndexOfTags: Int = getColumnIndexOrThrow(_stmt, "tags")
        val _columnIndexOfUseCount: Int = getColumnIndexOrThrow(_stmt, "useCount")
        val _columnIndexOfLastUsedAt: Int = getColumnIndexOrThrow(_stmt, "lastUsedAt")
        val _columnIndexOfIsFavorite: Int = getColumnIndexOrThrow(_stmt, "isFavorite")
        val _columnIndexOfIsDiy: Int = getColumnIndexOrThrow(_stmt, "isDiy")
        val _columnIndexOfOrder: Int = getColumnIndexOrThrow(_stmt, "order")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfImportedFrom: Int = getColumnIndexOrThrow(_stmt, "importedFrom")
        val _columnIndexOfDexNumber: Int = getColumnIndexOrThrow(_stmt, "dexNumber")
        val _columnIndexOfPackId: Int = getColumnIndexOrThrow(_stmt, "packId")
        val _result: MutableList<MojiItemEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: MojiItemEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpText: String?
          if (_stmt.isNull(_columnIndexOfText)) {
            _tmpText = null
          } else {
            _tmpText = _stmt.getText(_columnIndexOfText)
          }
          val _tmpImage: ByteArray?
          if (_stmt.isNull(_columnIndexOfImage)) {
            _tmpImage = null
          } else {
            _tmpImage = _stmt.getBlob(_columnIndexOfImage)
          }
          val _tmpImageFormat: String?
          if (_stmt.isNull(_columnIndexOfImageFormat)) {
            _tmpImageFormat = null
          } else {
            _tmpImageFormat = _stmt.getText(_columnIndexOfImageFormat)
          }
          // keywords is read with getText and no isNull check, so each row is expected to hold
          // text, which every adapter write provides. toList then rebuilds the list.
          val _tmpKeywords: List<String>
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfKeywords)
          // Every item reader uses toList, so these lists come from the same conversion that the
          // writes fed through fromList.
          _tmpKeywords = __stringListConverter.toList(_tmp)
          val _tmpEmotion: String?
          if (_stmt.isNull(_columnIndexOfEmotion)) {
            _tmpEmotion = null
          } else {
            _tmpEmotion = _stmt.getText(_columnIndexOfEmotion)
          }
          val _tmpTags: List<String>
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfTags)
          _tmpTags = __stringListConverter.toList(_tmp_1)
          val _tmpUseCount: Int
          // useCount narrows from Long to Int in the same way as order and dexNumber.
          _tmpUseCount = _stmt.getLong(_columnIndexOfUseCount).toInt()
          val _tmpLastUsedAt: Long?
          if (_stmt.isNull(_columnIndexOfLastUsedAt)) {
            _tmpLastUsedAt = null
          } else {
            _tmpLastUsedAt = _stmt.getLong(_columnIndexOfLastUsedAt)
          }
          val _tmpIsFavorite: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsFavorite).toInt()
          _tmpIsFavorite = _tmp_2 != 0
          val _tmpIsDiy: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfIsDiy).toInt()
          _tmpIsDiy = _tmp_3 != 0
          val _tmpOrder: Int
          _tmpOrder = _stmt.getLong(_columnIndexOfOrder).toInt()
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpImportedFrom: String?
          if (_stmt.isNull(_columnIndexOfImportedFrom)) {
            _tmpImportedFrom = null
          } else {
            _tmpImportedFrom = _stmt.getText(_columnIndexOfImportedFrom)
          }
          val _tmpDexNumber: Int
          _tmpDexNumber = _stmt.getLong(_columnIndexOfDexNumber).toInt()
          val _tmpPackId: String
          _tmpPackId = _stmt.getText(_columnIndexOfPackId)
          // Seventeen positional arguments in the MojiItemEntity constructor order, from id
          // through packId. A field added to the entity must be read and placed here, and in every
          // other reader.
          _item = MojiItemEntity(_tmpId,_tmpKind,_tmpText,_tmpImage,_tmpImageFormat,_tmpKeywords,_tmpEmotion,_tmpTags,_tmpUseCount,_tmpLastUsedAt,_tmpIsFavorite,_tmpIsDiy,_tmpOrder,_tmpCreatedAt,_tmpImportedFrom,_tmpDexNumber,_tmpPackId)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits the items of one pack in order. Because createFlow watches the whole items table, a
   * change to an item in another pack also reruns this query and emits again.
   */
  public override fun observeItemsForPack(packId: String): Flow<List<MojiItemEntity>> {
    val _sql: String = "SELECT * FROM items WHERE packId = ? ORDER BY `order`"
    return createFlow(__db, false, arrayOf("items")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // packId is bound inside the query block, so each rerun binds it afresh on a new
        // statement.
        _stmt.bindText(_argIndex, packId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfImage: Int = getColumnIndexOrThrow(_stmt, "image")
        val _columnIndexOfImageFormat: Int = getColumnIndexOrThrow(_stmt, "imageFormat")
        val _columnIndexOfKeywords: Int = getColumnIndexOrThrow(_stmt, "keywords")
        val _columnIndexOfEmotion: Int = getColumnIndexOrThrow(_stmt, "emotion")
        val _columnIndexOfTags: Int = getColumnIndexOrThrow(_stmt, "tags")
        val _columnIndexOfUseCount: Int = getColumnIndexOrThrow(_stmt, "useCount")
        val _columnIndexOfLastUsedAt: Int = getColumnIndexOrThrow(_stmt, "lastUsedAt")
        val _columnIndexOfIsFavorite: Int = getColumnIndexOrThrow(_stmt, "isFavorite")
        val _columnIndexOfIsDiy: Int = getColumnIndexOrThrow(_stmt, "isDiy")
        val _columnIndexOfOrder: Int = getColumnIndexOrThrow(_stmt, "order")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfImportedFrom: Int = getColumnIndexOrThrow(_stmt, "importedFrom")
        val _columnIndexOfDexNumber: Int = getColumnIndexOrThrow(_stmt, "dexNumber")
        val _columnIndexOfPackId: Int = getColumnIndexOrThrow(_stmt, "packId")
        val _result: MutableList<MojiItemEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: MojiItemEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpText: String?
          if (_stmt.isNull(_columnIndexOfText)) {
            _tmpText = null
          } else {
            _tmpText = _stmt.getText(_columnIndexOfText)
          }
          val _tmpImage: ByteArray?
          if (_stmt.isNull(_columnIndexOfImage)) {
            _tmpImage = null
          } else {
            _tmpImage = _stmt.getBlob(_columnIndexOfImage)
          }
          val _tmpImageFormat: String?
          if (_stmt.isNull(_columnIndexOfImageFormat)) {
            _tmpImageFormat = null
          } else {
            _tmpImageFormat = _stmt.getText(_columnIndexOfImageFormat)
          }
          val _tmpKeywords: List<String>
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfKeywords)
          _tmpKeywords = __stringListConverter.toList(_tmp)
          val _tmpEmotion: String?
          if (_stmt.isNull(_columnIndexOfEmotion)) {
            _tmpEmotion = null
          } else {
            _tmpEmotion = _stmt.getText(_columnIndexOfEmotion)
          }
          val _tmpTags: List<String>
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfTags)
          _tmpTags = __stringListConverter.toList(_tmp_1)
          val _tmpUseCount: Int
          _tmpUseCount = _stmt.getLong(_columnIndexOfUseCount).toInt()
          val _tmpLastUsedAt: Long?
          if (_stmt.isNull(_columnIndexOfLastUsedAt)) {
            _tmpLastUsedAt = null
          } else {
            _tmpLastUsedAt = _stmt.getLong(_columnIndexOfLastUsedAt)
          }
          val _tmpIsFavorite: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsFavorite).toInt()
          _tmpIsFavorite = _tmp_2 != 0
          val _tmpIsDiy: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfIsDiy).toInt()
          _tmpIsDiy = _tmp_3 != 0
          val _tmpOrder: Int
          _tmpOrder = _stmt.getLong(_columnIndexOfOrder).toInt()
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpImportedFrom: String?
          if (_stmt.isNull(_columnIndexOfImportedFrom)) {
            _tmpImportedFrom = null
          } else {
            _tmpImportedFrom = _stmt.getText(_columnIndexOfImportedFrom)
          }
          val _tmpDexNumber: Int
          _tmpDexNumber = _stmt.getLong(_columnIndexOfDexNumber).toInt()
          val _tmpPackId: String
          _tmpPackId = _stmt.getText(_columnIndexOfPackId)
          _item = MojiItemEntity(_tmpId,_tmpKind,_tmpText,_tmpImage,_tmpImageFormat,_tmpKeywords,_tmpEmotion,_tmpTags,_tmpUseCount,_tmpLastUsedAt,_tmpIsFavorite,_tmpIsDiy,_tmpOrder,_tmpCreatedAt,_tmpImportedFrom,_tmpDexNumber,_tmpPackId)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns only the text column, for items whose kind is exactly 'text' and whose text is not
   * NULL. No order is imposed.
   */
  public override suspend fun allTexts(): List<String> {
    val _sql: String = "SELECT text FROM items WHERE kind = 'text' AND text IS NOT NULL"
    // A single-column read, run read-only without a transaction.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          val _item: String
          // Column 0 is the only column selected. The IS NOT NULL filter lets getText be read
          // without an isNull check.
          _item = _stmt.getText(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits every item sorted by dexNumber and reruns after any change to items. With no filter, the
   * whole table, including image blobs, is read on each emission.
   */
  public override fun observeAllItems(): Flow<List<MojiItemEntity>> {
    // Items with equal dexNumber have no set order relative to each other.
    val _sql: String = "SELECT * FROM items ORDER BY dexNumber"
    return createFlow(__db, false, arrayOf("items")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfImage: Int = getColumnIndexOrThrow(_stmt, "image")
        val _columnIndexOfImageFormat: Int = getColumnIndexOrThrow(_stmt, "imageFormat")
        val _columnIndexOfKeywords: Int = getColumnIndexOrThrow(_stmt, "keywords")
        val _columnIndexOfEmotion: Int = getColumnIndexOrThrow(_stmt, "emotion")
        val _columnIndexOfTags: Int = getColumnIndexOrThrow(_stmt, "tags")
        val _columnIndexOfUseCount: Int = getColumnIndexOrThrow(_stmt, "useCount")
        val _columnIndexOfLastUsedAt: Int = getColumnIndexOrThrow(_stmt, "lastUsedAt")
        val _columnIndexOfIsFavorite: Int = getColumnIndexOrThrow(_stmt, "isFavorite")
        val _columnIndexOfIsDiy: Int = getColumnIndexOrThrow(_stmt, "isDiy")
        val _columnIndexOfOrder: Int = getColumnIndexOrThrow(_stmt, "order")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfImportedFrom: Int = getColumnIndexOrThrow(_stmt, "importedFrom")
        val _columnIndexOfDexNumber: Int = getColumnIndexOrThrow(_stmt, "dexNumber")
        val _columnIndexOfPackId: Int = getColumnIndexOrThrow(_stmt, "packId")
        val _result: MutableList<MojiItemEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: MojiItemEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpText: String?
          if (_stmt.isNull(_columnIndexOfText)) {
            _tmpText = null
          } else {
            _tmpText = _stmt.getText(_columnIndexOfText)
          }
          val _tmpImage: ByteArray?
          if (_stmt.isNull(_columnIndexOfImage)) {
            _tmpImage = null
          } else {
            _tmpImage = _stmt.getBlob(_columnIndexOfImage)
          }
          val _tmpImageFormat: String?
          if (_stmt.isNull(_columnIndexOfImageFormat)) {
            _tmpImageFormat = null
          } else {
            _tmpImageFormat = _stmt.getText(_columnIndexOfImageFormat)
          }
          val _tmpKeywords: List<String>
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfKeywords)
          _tmpKeywords = __stringListConverter.toList(_tmp)
          val _tmpEmotion: String?
          if (_stmt.isNull(_columnIndexOfEmotion)) {
            _tmpEmotion = null
          } else {
            _tmpEmotion = _stmt.getText(_columnIndexOfEmotion)
          }
          val _tmpTags: List<String>
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfTags)
          _tmpTags = __stringListConverter.toList(_tmp_1)
          val _tmpUseCount: Int
          _tmpUseCount = _stmt.getLong(_columnIndexOfUseCount).toInt()
          val _tmpLastUsedAt: Long?
          if (_stmt.isNull(_columnIndexOfLastUsedAt)) {
            _tmpLastUsedAt = null
          } else {
            _tmpLastUsedAt = _stmt.getLong(_columnIndexOfLastUsedAt)
          }
          val _tmpIsFavorite: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsFavorite).toInt()
          _tmpIsFavorite = _tmp_2 != 0
          val _tmpIsDiy: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfIsDiy).toInt()
          _tmpIsDiy = _tmp_3 != 0
          val _tmpOrder: Int
          _tmpOrder = _stmt.getLong(_columnIndexOfOrder).toInt()
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpImportedFrom: String?
          if (_stmt.isNull(_columnIndexOfImportedFrom)) {
            _tmpImportedFrom = null
          } else {
            _tmpImportedFrom = _stmt.getText(_columnIndexOfImportedFrom)
          }
          val _tmpDexNumber: Int
          _tmpDexNumber = _stmt.getLong(_columnIndexOfDexNumber).toInt()
          val _tmpPackId: String
          _tmpPackId = _stmt.getText(_columnIndexOfPackId)
          _item = MojiItemEntity(_tmpId,_tmpKind,_tmpText,_tmpImage,_tmpImageFormat,_tmpKeywords,_tmpEmotion,_tmpTags,_tmpUseCount,_tmpLastUsedAt,_tmpIsFavorite,_tmpIsDiy,_tmpOrder,_tmpCreatedAt,_tmpImportedFrom,_tmpDexNumber,_tmpPackId)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits the item with the given id, or null when no row has it. It emits again after any change
   * to items, including a deletion of this item, which then yields null.
   */
  public override fun observeItem(id: String): Flow<MojiItemEntity?> {
    val _sql: String = "SELECT * FROM items WHERE id = ?"
    return createFlow(__db, false, arrayOf("items")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfImage: Int = getColumnIndexOrThrow(_stmt, "image")
        val _columnIndexOfImageFormat: Int = getColumnIndexOrThrow(_stmt, "imageFormat")
        val _columnIndexOfKeywords: Int = getColumnIndexOrThrow(_stmt, "keywords")
        val _columnIndexOfEmotion: Int = getColumnIndexOrThrow(_stmt, "emotion")
        val _columnIndexOfTags: Int = getColumnIndexOrThrow(_stmt, "tags")
        val _columnIndexOfUseCount: Int = getColumnIndexOrThrow(_stmt, "useCount")
        val _columnIndexOfLastUsedAt: Int = getColumnIndexOrThrow(_stmt, "lastUsedAt")
        val _columnIndexOfIsFavorite: Int = getColumnIndexOrThrow(_stmt, "isFavorite")
        val _columnIndexOfIsDiy: Int = getColumnIndexOrThrow(_stmt, "isDiy")
        val _columnIndexOfOrder: Int = getColumnIndexOrThrow(_stmt, "order")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfImportedFrom: Int = getColumnIndexOrThrow(_stmt, "importedFrom")
        val _columnIndexOfDexNumber: Int = getColumnIndexOrThrow(_stmt, "dexNumber")
        val _columnIndexOfPackId: Int = getColumnIndexOrThrow(_stmt, "packId")
        // Only one step is taken. If several rows shared this id, only the first returned would be
        // used.
        val _result: MojiItemEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpText: String?
          if (_stmt.isNull(_columnIndexOfText)) {
            _tmpText = null
          } else {
            _tmpText = _stmt.getText(_columnIndexOfText)
          }
          val _tmpImage: ByteArray?
          if (_stmt.isNull(_columnIndexOfImage)) {
            _tmpImage = null
          } else {
            _tmpImage = _stmt.getBlob(_columnIndexOfImage)
          }
          val _tmpImageFormat: String?
          if (_stmt.isNull(_columnIndexOfImageFormat)) {
            _tmpImageFormat = null
          } else {
            _tmpImageFormat = _stmt.getText(_columnIndexOfImageFormat)
          }
          val _tmpKeywords: List<String>
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfKeywords)
          _tmpKeywords = __stringListConverter.toList(_tmp)
          val _tmpEmotion: String?
          if (_stmt.isNull(_columnIndexOfEmotion)) {
            _tmpEmotion = null
          } else {
            _tmpEmotion = _stmt.getText(_columnIndexOfEmotion)
          }
          val _tmpTags: List<String>
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfTags)
          _tmpTags = __stringListConverter.toList(_tmp_1)
          val _tmpUseCount: Int
          _tmpUseCount = _stmt.getLong(_columnIndexOfUseCount).toInt()
          val _tmpLastUsedAt: Long?
          if (_stmt.isNull(_columnIndexOfLastUsedAt)) {
            _tmpLastUsedAt = null
          } else {
            _tmpLastUsedAt = _stmt.getLong(_columnIndexOfLastUsedAt)
          }
          val _tmpIsFavorite: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsFavorite).toInt()
          _tmpIsFavorite = _tmp_2 != 0
          val _tmpIsDiy: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfIsDiy).toInt()
          _tmpIsDiy = _tmp_3 != 0
          val _tmpOrder: Int
          _tmpOrder = _stmt.getLong(_columnIndexOfOrder).toInt()
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpImportedFrom: String?
          if (_stmt.isNull(_columnIndexOfImportedFrom)) {
            _tmpImportedFrom = null
          } else {
            _tmpImportedFrom = _stmt.getText(_columnIndexOfImportedFrom)
          }
          val _tmpDexNumber: Int
          _tmpDexNumber = _stmt.getLong(_columnIndexOfDexNumber).toInt()
          val _tmpPackId: String
          _tmpPackId = _stmt.getText(_columnIndexOfPackId)
          _result = MojiItemEntity(_tmpId,_tmpKind,_tmpText,_tmpImage,_tmpImageFormat,_tmpKeywords,_tmpEmotion,_tmpTags,_tmpUseCount,_tmpLastUsedAt,_tmpIsFavorite,_tmpIsDiy,_tmpOrder,_tmpCreatedAt,_tmpImportedFrom,_tmpDexNumber,_tmpPackId)
        } else {
          // No matching row leaves the result null. This is the value the Flow emits when the item
          // is missing or has been deleted.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Substring match on text items only. `%` and `_` inside the query keep their LIKE meaning, so
   * they act as wildcards. An empty query matches every text item with non-null text, because
   * every item has keywords. Tags (as the interface's query says) match as well as keywords.
   * SQLite LIKE ignores case only for ASCII letters.
   */
  public override suspend fun search(query: String): List<MojiItemEntity> {
    // trimMargin strips each line up to and including its leading bar, giving a plain multi-line
    // SQL string. keywords and tags are matched as the single stored text that fromList produced,
    // not entry by entry, so a query can match across the boundary between two entries.
    val _sql: String = """
        |SELECT * FROM items WHERE kind = 'text'
                |        AND (text LIKE '%' || ? || '%' OR keywords LIKE '%' || ? || '%'
                |        OR tags LIKE '%' || ? || '%')
                |        ORDER BY dexNumber
    """.trimMargin()
    // A one-shot read-only search. It is not observed, so callers must call it again to see later
    // changes.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The same query fills every placeholder: position 1 for text, 2 for keywords, 3 for tags.
        _stmt.bindText(_argIndex, query)
        // The index is reset by hand for each placeholder. Adding a fourth LIKE term needs a
        // fourth binding here.
        _argIndex = 2
        _stmt.bindText(_argIndex, query)
        _argIndex = 3
        _stmt.bindText(_argIndex, query)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfImage: Int = getColumnIndexOrThrow(_stmt, "image")
        val _columnIndexOfImageFormat: Int = getColumnIndexOrThrow(_stmt, "imageFormat")
        // The keywords and tags columns are still turned back into lists for the returned
        // entities, even though the match above ran on their stored text.
        val _columnIndexOfKeywords: Int = getColumnIndexOrThrow(_stmt, "keywords")
        val _columnIndexOfEmotion: Int = getColumnIndexOrThrow(_stmt, "emotion")
        val _columnIndexOfTags: Int = getColumnIndexOrThrow(_stmt, "tags")
        val _columnIndexOfUseCount: Int = getColumnIndexOrThrow(_stmt, "useCount")
        val _columnIndexOfLastUsedAt: Int = getColumnIndexOrThrow(_stmt, "lastUsedAt")
        val _columnIndexOfIsFavorite: Int = getColumnIndexOrThrow(_stmt, "isFavorite")
        val _columnIndexOfIsDiy: Int = getColumnIndexOrThrow(_stmt, "isDiy")
        val _columnIndexOfOrder: Int = getColumnIndexOrThrow(_stmt, "order")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfImportedFrom: Int = getColumnIndexOrThrow(_stmt, "importedFrom")
        val _columnIndexOfDexNumber: Int = getColumnIndexOrThrow(_stmt, "dexNumber")
        val _columnIndexOfPackId: Int = getColumnIndexOrThrow(_stmt, "packId")
        val _result: MutableList<MojiItemEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: MojiItemEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpText: String?
          if (_stmt.isNull(_columnIndexOfText)) {
            _tmpText = null
          } else {
            _tmpText = _stmt.getText(_columnIndexOfText)
          }
          val _tmpImage: ByteArray?
          if (_stmt.isNull(_columnIndexOfImage)) {
            _tmpImage = null
          } else {
            _tmpImage = _stmt.getBlob(_columnIndexOfImage)
          }
          val _tmpImageFormat: String?
          if (_stmt.isNull(_columnIndexOfImageFormat)) {
            _tmpImageFormat = null
          } else {
            _tmpImageFormat = _stmt.getText(_columnIndexOfImageFormat)
          }
          val _tmpKeywords: List<String>
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfKeywords)
          _tmpKeywords = __stringListConverter.toList(_tmp)
          val _tmpEmotion: String?
          if (_stmt.isNull(_columnIndexOfEmotion)) {
            _tmpEmotion = null
          } else {
            _tmpEmotion = _stmt.getText(_columnIndexOfEmotion)
          }
          val _tmpTags: List<String>
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfTags)
          _tmpTags = __stringListConverter.toList(_tmp_1)
          val _tmpUseCount: Int
          _tmpUseCount = _stmt.getLong(_columnIndexOfUseCount).toInt()
          val _tmpLastUsedAt: Long?
          if (_stmt.isNull(_columnIndexOfLastUsedAt)) {
            _tmpLastUsedAt = null
          } else {
            _tmpLastUsedAt = _stmt.getLong(_columnIndexOfLastUsedAt)
          }
          val _tmpIsFavorite: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsFavorite).toInt()
          _tmpIsFavorite = _tmp_2 != 0
          val _tmpIsDiy: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfIsDiy).toInt()
          _tmpIsDiy = _tmp_3 != 0
          val _tmpOrder: Int
          _tmpOrder = _stmt.getLong(_columnIndexOfOrder).toInt()
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpImportedFrom: String?
          if (_stmt.isNull(_columnIndexOfImportedFrom)) {
            _tmpImportedFrom = null
          } else {
            _tmpImportedFrom = _stmt.getText(_columnIndexOfImportedFrom)
          }
          val _tmpDexNumber: Int
          _tmpDexNumber = _stmt.getLong(_columnIndexOfDexNumber).toInt()
          val _tmpPackId: String
          _tmpPackId = _stmt.getText(_columnIndexOfPackId)
          _item = MojiItemEntity(_tmpId,_tmpKind,_tmpText,_tmpImage,_tmpImageFormat,_tmpKeywords,_tmpEmotion,_tmpTags,_tmpUseCount,_tmpLastUsedAt,_tmpIsFavorite,_tmpIsDiy,_tmpOrder,_tmpCreatedAt,_tmpImportedFrom,_tmpDexNumber,_tmpPackId)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Reads every item once with no ORDER BY and no filter. Row order is whatever SQLite returns.
   */
  public override suspend fun allItems(): List<MojiItemEntity> {
    val _sql: String = "SELECT * FROM items"
    // Runs read-only without a transaction, so the list is a snapshot taken when the call runs.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfImage: Int = getColumnIndexOrThrow(_stmt, "image")
        val _columnIndexOfImageFormat: Int = getColumnIndexOrThrow(_stmt, "imageFormat")
        val _columnIndexOfKeywords: Int = getColumnIndexOrThrow(_stmt, "keywords")
        val _columnIndexOfEmotion: Int = getColumnIndexOrThrow(_stmt, "emotion")
        val _columnIndexOfTags: Int = getColumnIndexOrThrow(_stmt, "tags")
        val _columnIndexOfUseCount: Int = getColumnIndexOrThrow(_stmt, "useCount")
        val _columnIndexOfLastUsedAt: Int = getColumnIndexOrThrow(_stmt, "lastUsedAt")
        val _columnIndexOfIsFavorite: Int = getColumnIndexOrThrow(_stmt, "isFavorite")
        val _columnIndexOfIsDiy: Int = getColumnIndexOrThrow(_stmt, "isDiy")
        val _columnIndexOfOrder: Int = getColumnIndexOrThrow(_stmt, "order")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfImportedFrom: Int = getColumnIndexOrThrow(_stmt, "importedFrom")
        val _columnIndexOfDexNumber: Int = getColumnIndexOrThrow(_stmt, "dexNumber")
        val _columnIndexOfPackId: Int = getColumnIndexOrThrow(_stmt, "packId")
        val _result: MutableList<MojiItemEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: MojiItemEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpText: String?
          if (_stmt.isNull(_columnIndexOfText)) {
            _tmpText = null
          } else {
            _tmpText = _stmt.getText(_columnIndexOfText)
          }
          val _tmpImage: ByteArray?
          if (_stmt.isNull(_columnIndexOfImage)) {
            _tmpImage = null
          } else {
            _tmpImage = _stmt.getBlob(_columnIndexOfImage)
          }
          val _tmpImageFormat: String?
          if (_stmt.isNull(_columnIndexOfImageFormat)) {
            _tmpImageFormat = null
          } else {
            _tmpImageFormat = _stmt.getText(_columnIndexOfImageFormat)
          }
          val _tmpKeywords: List<String>
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfKeywords)
          _tmpKeywords = __stringListConverter.toList(_tmp)
          val _tmpEmotion: String?
          if (_stmt.isNull(_columnIndexOfEmotion)) {
            _tmpEmotion = null
          } else {
            _tmpEmotion = _stmt.getText(_columnIndexOfEmotion)
          }
          val _tmpTags: List<String>
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfTags)
          _tmpTags = __stringListConverter.toList(_tmp_1)
          val _tmpUseCount: Int
          _tmpUseCount = _stmt.getLong(_columnIndexOfUseCount).toInt()
          val _tmpLastUsedAt: Long?
          if (_stmt.isNull(_columnIndexOfLastUsedAt)) {
            _tmpLastUsedAt = null
          } else {
            _tmpLastUsedAt = _stmt.getLong(_columnIndexOfLastUsedAt)
          }
          val _tmpIsFavorite: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsFavorite).toInt()
          _tmpIsFavorite = _tmp_2 != 0
          val _tmpIsDiy: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfIsDiy).toInt()
          _tmpIsDiy = _tmp_3 != 0
          val _tmpOrder: Int
          _tmpOrder = _stmt.getLong(_columnIndexOfOrder).toInt()
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpImportedFrom: String?
          if (_stmt.isNull(_columnIndexOfImportedFrom)) {
            _tmpImportedFrom = null
          } else {
            _tmpImportedFrom = _stmt.getText(_columnIndexOfImportedFrom)
          }
          val _tmpDexNumber: Int
          _tmpDexNumber = _stmt.getLong(_columnIndexOfDexNumber).toInt()
          val _tmpPackId: String
          _tmpPackId = _stmt.getText(_columnIndexOfPackId)
          _item = MojiItemEntity(_tmpId,_tmpKind,_tmpText,_tmpImage,_tmpImageFormat,_tmpKeywords,_tmpEmotion,_tmpTags,_tmpUseCount,_tmpLastUsedAt,_tmpIsFavorite,_tmpIsDiy,_tmpOrder,_tmpCreatedAt,_tmpImportedFrom,_tmpDexNumber,_tmpPackId)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the non-null text of items in one pack. Unlike allTexts there is no kind filter, so
   * any item in the pack with a text value is included.
   */
  public override suspend fun textsForPack(packId: String): List<String> {
    val _sql: String = "SELECT text FROM items WHERE packId = ? AND text IS NOT NULL"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The single placeholder is the pack id. An unknown id yields an empty list.
        _stmt.bindText(_argIndex, packId)
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          val _item: String
          _item = _stmt.getText(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the highest order value among the items of one pack. IFNULL turns the NULL that MAX
   * gives for an empty pack into -1. For example, orders 0, 1, 4 give 4, and an empty pack gives
   * -1, so adding one to the result gives 5 or 0.
   */
  public override suspend fun maxOrderInPack(packId: String): Int {
    // MAX over no rows still returns one row holding NULL, which is why the IFNULL default is
    // needed to get a number.
    val _sql: String = "SELECT IFNULL(MAX(`order`), -1) FROM items WHERE packId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, packId)
        val _result: Int
        // The aggregate always yields a row, so this branch reads the value. The 0 fallback is
        // reached only if step finds no row.
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts all items, whatever their pack or kind, as one aggregate on a read-only connection.
   */
  public override suspend fun itemCount(): Int {
    val _sql: String = "SELECT COUNT(*) FROM items"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        // Column 0 holds the count, narrowed from Long to Int.
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the largest dexNumber in items, or 0 when the table is empty, through IFNULL. For
   * example, numbers 3, 7, 9 give 9, and an empty table gives 0.
   */
  public override suspend fun maxDexNumber(): Int {
    val _sql: String = "SELECT IFNULL(MAX(dexNumber), 0) FROM items"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits the items whose isFavorite is 1, most-used first, and reruns after any change to items.
   * toggleFavorite and the adapters only ever write 0 or 1, so the = 1 test agrees with the
   * nonzero test the readers apply.
   */
  public override fun observeFavorites(): Flow<List<MojiItemEntity>> {
    // Favorites with equal useCount have no set order among themselves.
    val _sql: String = "SELECT * FROM items WHERE isFavorite = 1 ORDER BY useCount DESC"
    return createFlow(__db, false, arrayOf("items")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfImage: Int = getColumnIndexOrThrow(_stmt, "image")
        val _columnIndexOfImageFormat: Int = getColumnIndexOrThrow(_stmt, "imageFormat")
        val _columnIndexOfKeywords: Int = getColumnIndexOrThrow(_stmt, "keywords")
        val _columnIndexOfEmotion: Int = getColumnIndexOrThrow(_stmt, "emotion")
        val _columnIndexOfTags: Int = getColumnIndexOrThrow(_stmt, "tags")
        val _columnIndexOfUseCount: Int = getColumnIndexOrThrow(_stmt, "useCount")
        val _columnIndexOfLastUsedAt: Int = getColumnIndexOrThrow(_stmt, "lastUsedAt")
        val _columnIndexOfIsFavorite: Int = getColumnIndexOrThrow(_stmt, "isFavorite")
        val _columnIndexOfIsDiy: Int = getColumnIndexOrThrow(_stmt, "isDiy")
        val _columnIndexOfOrder: Int = getColumnIndexOrThrow(_stmt, "order")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfImportedFrom: Int = getColumnIndexOrThrow(_stmt, "importedFrom")
        val _columnIndexOfDexNumber: Int = getColumnIndexOrThrow(_stmt, "dexNumber")
        val _columnIndexOfPackId: Int = getColumnIndexOrThrow(_stmt, "packId")
        val _result: MutableList<MojiItemEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: MojiItemEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpText: String?
          if (_stmt.isNull(_columnIndexOfText)) {
            _tmpText = null
          } else {
            _tmpText = _stmt.getText(_columnIndexOfText)
          }
          val _tmpImage: ByteArray?
          if (_stmt.isNull(_columnIndexOfImage)) {
            _tmpImage = null
          } else {
            _tmpImage = _stmt.getBlob(_columnIndexOfImage)
          }
          val _tmpImageFormat: String?
          if (_stmt.isNull(_columnIndexOfImageFormat)) {
            _tmpImageFormat = null
          } else {
            _tmpImageFormat = _stmt.getText(_columnIndexOfImageFormat)
          }
          val _tmpKeywords: List<String>
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfKeywords)
          _tmpKeywords = __stringListConverter.toList(_tmp)
          val _tmpEmotion: String?
          if (_stmt.isNull(_columnIndexOfEmotion)) {
            _tmpEmotion = null
          } else {
            _tmpEmotion = _stmt.getText(_columnIndexOfEmotion)
          }
          val _tmpTags: List<String>
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfTags)
          _tmpTags = __stringListConverter.toList(_tmp_1)
          val _tmpUseCount: Int
          _tmpUseCount = _stmt.getLong(_columnIndexOfUseCount).toInt()
          val _tmpLastUsedAt: Long?
          if (_stmt.isNull(_columnIndexOfLastUsedAt)) {
            _tmpLastUsedAt = null
          } else {
            _tmpLastUsedAt = _stmt.getLong(_columnIndexOfLastUsedAt)
          }
          val _tmpIsFavorite: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsFavorite).toInt()
          _tmpIsFavorite = _tmp_2 != 0
          val _tmpIsDiy: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfIsDiy).toInt()
          _tmpIsDiy = _tmp_3 != 0
          val _tmpOrder: Int
          _tmpOrder = _stmt.getLong(_columnIndexOfOrder).toInt()
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpImportedFrom: String?
          if (_stmt.isNull(_columnIndexOfImportedFrom)) {
            _tmpImportedFrom = null
          } else {
            _tmpImportedFrom = _stmt.getText(_columnIndexOfImportedFrom)
          }
          val _tmpDexNumber: Int
          _tmpDexNumber = _stmt.getLong(_columnIndexOfDexNumber).toInt()
          val _tmpPackId: String
          _tmpPackId = _stmt.getText(_columnIndexOfPackId)
          _item = MojiItemEntity(_tmpId,_tmpKind,_tmpText,_tmpImage,_tmpImageFormat,_tmpKeywords,_tmpEmotion,_tmpTags,_tmpUseCount,_tmpLastUsedAt,_tmpIsFavorite,_tmpIsDiy,_tmpOrder,_tmpCreatedAt,_tmpImportedFrom,_tmpDexNumber,_tmpPackId)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits items that have been used at least once, newest lastUsedAt first, capped at limit rows.
   * It reruns after any change to items, for example each recordUse.
   */
  public override fun observeRecent(limit: Int): Flow<List<MojiItemEntity>> {
    val _sql: String = "SELECT * FROM items WHERE lastUsedAt IS NOT NULL ORDER BY lastUsedAt DESC LIMIT ?"
    return createFlow(__db, false, arrayOf("items")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // limit is the only parameter. A limit of 0 yields an empty list, and in SQLite a negative
        // LIMIT means no cap.
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfImage: Int = getColumnIndexOrThrow(_stmt, "image")
        val _columnIndexOfImageFormat: Int = getColumnIndexOrThrow(_stmt, "imageFormat")
        val _columnIndexOfKeywords: Int = getColumnIndexOrThrow(_stmt, "keywords")
        val _columnIndexOfEmotion: Int = getColumnIndexOrThrow(_stmt, "emotion")
        val _columnIndexOfTags: Int = getColumnIndexOrThrow(_stmt, "tags")
        val _columnIndexOfUseCount: Int = getColumnIndexOrThrow(_stmt, "useCount")
        val _columnIndexOfLastUsedAt: Int = getColumnIndexOrThrow(_stmt, "lastUsedAt")
        val _columnIndexOfIsFavorite: Int = getColumnIndexOrThrow(_stmt, "isFavorite")
        val _columnIndexOfIsDiy: Int = getColumnIndexOrThrow(_stmt, "isDiy")
        val _columnIndexOfOrder: Int = getColumnIndexOrThrow(_stmt, "order")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfImportedFrom: Int = getColumnIndexOrThrow(_stmt, "importedFrom")
        val _columnIndexOfDexNumber: Int = getColumnIndexOrThrow(_stmt, "dexNumber")
        val _columnIndexOfPackId: Int = getColumnIndexOrThrow(_stmt, "packId")
        val _result: MutableList<MojiItemEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: MojiItemEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpText: String?
          if (_stmt.isNull(_columnIndexOfText)) {
            _tmpText = null
          } else {
            _tmpText = _stmt.getText(_columnIndexOfText)
          }
          val _tmpImage: ByteArray?
          if (_stmt.isNull(_columnIndexOfImage)) {
            _tmpImage = null
          } else {
            _tmpImage = _stmt.getBlob(_columnIndexOfImage)
          }
          val _tmpImageFormat: String?
          if (_stmt.isNull(_columnIndexOfImageFormat)) {
            _tmpImageFormat = null
          } else {
            _tmpImageFormat = _stmt.getText(_columnIndexOfImageFormat)
          }
          val _tmpKeywords: List<String>
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfKeywords)
          _tmpKeywords = __stringListConverter.toList(_tmp)
          val _tmpEmotion: String?
          if (_stmt.isNull(_columnIndexOfEmotion)) {
            _tmpEmotion = null
          } else {
            _tmpEmotion = _stmt.getText(_columnIndexOfEmotion)
          }
          val _tmpTags: List<String>
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfTags)
          _tmpTags = __stringListConverter.toList(_tmp_1)
          val _tmpUseCount: Int
          _tmpUseCount = _stmt.getLong(_columnIndexOfUseCount).toInt()
          val _tmpLastUsedAt: Long?
          if (_stmt.isNull(_columnIndexOfLastUsedAt)) {
            _tmpLastUsedAt = null
          } else {
            _tmpLastUsedAt = _stmt.getLong(_columnIndexOfLastUsedAt)
          }
          val _tmpIsFavorite: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsFavorite).toInt()
          _tmpIsFavorite = _tmp_2 != 0
          val _tmpIsDiy: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfIsDiy).toInt()
          _tmpIsDiy = _tmp_3 != 0
          val _tmpOrder: Int
          _tmpOrder = _stmt.getLong(_columnIndexOfOrder).toInt()
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpImportedFrom: String?
          if (_stmt.isNull(_columnIndexOfImportedFrom)) {
            _tmpImportedFrom = null
          } else {
            _tmpImportedFrom = _stmt.getText(_columnIndexOfImportedFrom)
          }
          val _tmpDexNumber: Int
          _tmpDexNumber = _stmt.getLong(_columnIndexOfDexNumber).toInt()
          val _tmpPackId: String
          _tmpPackId = _stmt.getText(_columnIndexOfPackId)
          _item = MojiItemEntity(_tmpId,_tmpKind,_tmpText,_tmpImage,_tmpImageFormat,_tmpKeywords,_tmpEmotion,_tmpTags,_tmpUseCount,_tmpLastUsedAt,_tmpIsFavorite,_tmpIsDiy,_tmpOrder,_tmpCreatedAt,_tmpImportedFrom,_tmpDexNumber,_tmpPackId)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Increments useCount and stamps lastUsedAt with now, in one statement inside a write
   * transaction. An id with no row changes nothing and raises no error. For example, useCount 4
   * becomes 5, and a null lastUsedAt becomes now.
   */
  public override suspend fun recordUse(id: String, now: Long): Unit = performSuspending(__db,
      false, true) { _connection ->
    val _sql: String = "UPDATE items SET useCount = useCount + 1, lastUsedAt = ? WHERE id = ?"
    // use closes the statement when the block ends, even if step throws.
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, now)
      _argIndex = 2
      _stmt.bindText(_argIndex, id)
      // A single step runs the UPDATE. Any result of step is discarded, since no rows are read.
      _stmt.step()
    }
  }

  /**
   * Flips the favorite flag in SQL without reading it first: NOT 0 gives 1 and NOT 1 gives 0, so
   * two calls restore the original value. This runs inside a write transaction.
   */
  public override suspend fun toggleFavorite(id: String): Unit = performSuspending(__db, false,
      true) { _connection ->
    val _sql: String = "UPDATE items SET isFavorite = NOT isFavorite WHERE id = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, id)
      _stmt.step()
    }
  }

  /**
   * Deletes the one item with this id inside a write transaction. A missing id deletes nothing and
   * raises no error.
   */
  public override suspend fun deleteItem(id: String): Unit = performSuspending(__db, false, true) {
      _connection ->
    val _sql: String = "DELETE FROM items WHERE id = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, id)
      _stmt.step()
    }
  }

  /**
   * Empties the items table in one statement inside a write transaction. The packs table is left
   * untouched.
   */
  public override suspend fun deleteAllItems(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM items"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.step()
    }
  }

  /**
   * Empties the packs table in one statement inside a write transaction. The statement names only
   * packs and does not itself delete any item rows.
   */
  public override suspend fun deleteAllPacks(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM packs"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.step()
    }
  }

  /**
   * Lists the type converters that must be supplied to the database from outside. The list is
   * empty because this class creates its own StringListConverter.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
