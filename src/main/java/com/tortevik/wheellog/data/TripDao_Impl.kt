/*
 * Reads and writes trip summary rows in the trip_database table through a RoomDatabase, turning
 * each row into a TripDataDbEntry and back. The constructor builds three adapters once, for
 * insert, delete and update, and each holds its own SQL and the order in which it binds fields.
 * The insert, delete and update methods hand their varargs to these adapters inside one writable
 * transaction. Each read method prepares its own SELECT, looks up every column index by name,
 * steps through the rows, builds entities field by field, and closes the statement in a finally
 * block. Integer columns are read as Long and narrowed to Int, and real columns are read as Double
 * and narrowed to Float. additionalJson is the only column written or read with NULL handling.
 */
package com.tortevik.wheellog.data

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performBlocking
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

/**
 * Implements TripDao against one database. Every query and binder depends on the same 22 column
 * names, and on an order that matches the TripDataDbEntry constructor, so a change to a column has
 * to reach the insert SQL, the update SQL, both binders and all four row mappers.
 */
@Suppress("UNCHECKED_CAST", "DEPRECATION")
public class TripDao_Impl(
  __db: RoomDatabase,
) : TripDao {
  /**
   * The database that every method runs against. The constructor parameter of the same name is
   * copied into it in init, so adapters and queries all share one RoomDatabase.
   */
  private val __db: RoomDatabase

  /**
   * Built once and reused by every insert call. It supplies the INSERT statement and binds an
   * entity's 22 fields to it.
   */
  private val __insertAdapterOfTripDataDbEntry: EntityInsertAdapter<TripDataDbEntry>

  /**
   * Built once and reused by every delete call. It keys only on the entity's id.
   */
  private val __deleteAdapterOfTripDataDbEntry: EntityDeleteOrUpdateAdapter<TripDataDbEntry>

  /**
   * Built once and reused by every update call. It binds all 22 fields plus the id again for the
   * WHERE clause.
   */
  private val __updateAdapterOfTripDataDbEntry: EntityDeleteOrUpdateAdapter<TripDataDbEntry>

  init {
    this.__db = __db
    this.__insertAdapterOfTripDataDbEntry = object : EntityInsertAdapter<TripDataDbEntry>() {
      // nullif sends an id of 0 as NULL. When id is an INTEGER PRIMARY KEY, SQLite then picks a
      // fresh key for that row, while any other id is inserted as given. With OR ABORT, a
      // constraint clash such as a duplicate id ends the statement with an exception instead of
      // replacing the existing row.
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `trip_database` (`id`,`fileName`,`mac`,`profileName`,`start`,`duration`,`ecId`,`ecStartTime`,`ecDuration`,`ecUrl`,`ecUrlImage`,`ecTransportId`,`maxSpeed`,`maxSpeedGps`,`avgSpeed`,`maxPwm`,`maxCurrent`,`maxPower`,`distance`,`consumptionTotal`,`consumptionByKm`,`additionalJson`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Parameters are numbered from 1 and follow the column list in the SQL above one by one. If
      // a column moves in the SQL but its bind call stays put, values are written into the wrong
      // columns without any error.
      protected override fun bind(statement: SQLiteStatement, entity: TripDataDbEntry) {
        statement.bindLong(1, entity.id.toLong())
        statement.bindText(2, entity.fileName)
        statement.bindText(3, entity.mac)
        statement.bindText(4, entity.profileName)
        // Int fields are widened to Long for binding, which is lossless. The readers narrow them
        // back with toInt, so values written here come back unchanged.
        statement.bindLong(5, entity.start.toLong())
        statement.bindLong(6, entity.duration.toLong())
        statement.bindLong(7, entity.ecId.toLong())
        statement.bindLong(8, entity.ecStartTime.toLong())
        statement.bindLong(9, entity.ecDuration.toLong())
        statement.bindText(10, entity.ecUrl)
        statement.bindText(11, entity.ecUrlImage)
        statement.bindLong(12, entity.ecTransportId.toLong())
        // Float fields are widened to Double. Every Float is exactly representable as a Double, so
        // the readers' toFloat restores the same value that was written.
        statement.bindDouble(13, entity.maxSpeed.toDouble())
        statement.bindDouble(14, entity.maxSpeedGps.toDouble())
        statement.bindDouble(15, entity.avgSpeed.toDouble())
        statement.bindDouble(16, entity.maxPwm.toDouble())
        statement.bindDouble(17, entity.maxCurrent.toDouble())
        statement.bindDouble(18, entity.maxPower.toDouble())
        // distance is bound as an integer, unlike the other measurements, which are bound as
        // reals. The readers match this with getLong, so changing its type means changing both
        // sides.
        statement.bindLong(19, entity.distance.toLong())
        statement.bindDouble(20, entity.consumptionTotal.toDouble())
        statement.bindDouble(21, entity.consumptionByKm.toDouble())
        // additionalJson is the only nullable field. Copying it to a local lets the null check
        // smart-cast, and it guarantees the check and the bind see the same value.
        val _tmpAdditionalJson: String? = entity.additionalJson
        if (_tmpAdditionalJson == null) {
          statement.bindNull(22)
        } else {
          statement.bindText(22, _tmpAdditionalJson)
        }
      }
    }
    // Deletes by id alone and ignores the entity's other fields. An entity holding outdated data
    // still removes its row, as long as the id matches.
    this.__deleteAdapterOfTripDataDbEntry = object : EntityDeleteOrUpdateAdapter<TripDataDbEntry>() {
      protected override fun createQuery(): String =
          "DELETE FROM `trip_database` WHERE `id` = ?"

      // Parameter 1 is the only placeholder in the DELETE, so only the id is bound.
      protected override fun bind(statement: SQLiteStatement, entity: TripDataDbEntry) {
        statement.bindLong(1, entity.id.toLong())
      }
    }
    // Rewrites all 22 columns of the row whose id equals the entity's id. An id that matches no
    // row updates nothing and raises no error. OR ABORT turns a constraint clash into an
    // exception.
    this.__updateAdapterOfTripDataDbEntry = object : EntityDeleteOrUpdateAdapter<TripDataDbEntry>() {
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `trip_database` SET `id` = ?,`fileName` = ?,`mac` = ?,`profileName` = ?,`start` = ?,`duration` = ?,`ecId` = ?,`ecStartTime` = ?,`ecDuration` = ?,`ecUrl` = ?,`ecUrlImage` = ?,`ecTransportId` = ?,`maxSpeed` = ?,`maxSpeedGps` = ?,`avgSpeed` = ?,`maxPwm` = ?,`maxCurrent` = ?,`maxPower` = ?,`distance` = ?,`consumptionTotal` = ?,`consumptionByKm` = ?,`additionalJson` = ? WHERE `id` = ?"

      // Parameters 1 to 22 follow the SET list in the same order the insert uses.
      protected override fun bind(statement: SQLiteStatement, entity: TripDataDbEntry) {
        statement.bindLong(1, entity.id.toLong())
        statement.bindText(2, entity.fileName)
        statement.bindText(3, entity.mac)
        statement.bindText(4, entity.profileName)
        statement.bindLong(5, entity.start.toLong())
        statement.bindLong(6, entity.duration.toLong())
        statement.bindLong(7, entity.ecId.toLong())
        statement.bindLong(8, entity.ecStartTime.toLong())
        statement.bindLong(9, entity.ecDuration.toLong())
        statement.bindText(10, entity.ecUrl)
        statement.bindText(11, entity.ecUrlImage)
        statement.bindLong(12, entity.ecTransportId.toLong())
        statement.bindDouble(13, entity.maxSpeed.toDouble())
        statement.bindDouble(14, entity.maxSpeedGps.toDouble())
        statement.bindDouble(15, entity.avgSpeed.toDouble())
        statement.bindDouble(16, entity.maxPwm.toDouble())
        statement.bindDouble(17, entity.maxCurrent.toDouble())
        statement.bindDouble(18, entity.maxPower.toDouble())
        statement.bindLong(19, entity.distance.toLong())
        statement.bindDouble(20, entity.consumptionTotal.toDouble())
        statement.bindDouble(21, entity.consumptionByKm.toDouble())
        val _tmpAdditionalJson: String? = entity.additionalJson
        if (_tmpAdditionalJson == null) {
          statement.bindNull(22)
        } else {
          statement.bindText(22, _tmpAdditionalJson)
        }
        // Parameter 23 feeds the WHERE clause from the same entity.id as parameter 1. The row is
        // therefore found by its key, and SET id = ? writes the key back unchanged.
        statement.bindLong(23, entity.id.toLong())
      }
    }
  }

  /**
   * Inserts every given entity on a writable connection inside one transaction. If any insert
   * aborts, the exception propagates and the transaction rolls back, so no part of the batch is
   * kept.
   */
  public override fun insert(vararg tripDatumTuples: TripDataDbEntry): Unit {
    performBlocking(__db, false, true) { _connection ->
      __insertAdapterOfTripDataDbEntry.insert(_connection, tripDatumTuples)
    }
  }

  /**
   * Deletes each entity's row by id within one writable transaction. handleMultiple returns the
   * count of rows removed, but this method discards it, so callers cannot tell whether any row
   * matched.
   */
  public override fun delete(vararg tripDatumTuples: TripDataDbEntry): Unit {
    performBlocking(__db, false, true) { _connection ->
      __deleteAdapterOfTripDataDbEntry.handleMultiple(_connection, tripDatumTuples)
    }
  }

  /**
   * Updates each entity's row by id within one writable transaction. Entities with no matching row
   * are passed over without error, and the changed-row count from handleMultiple is discarded.
   */
  public override fun update(vararg tripDatumTuples: TripDataDbEntry): Unit {
    performBlocking(__db, false, true) { _connection ->
      __updateAdapterOfTripDataDbEntry.handleMultiple(_connection, tripDatumTuples)
    }
  }

  /**
   * Returns every row in ascending id order. The query runs on a read-only connection without a
   * transaction, and an empty table yields an empty list.
   */
  public override fun getAll(): List<TripDataDbEntry> {
    val _sql: String = "SELECT * FROM trip_database ORDER BY id ASC"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // The finally block closes the prepared statement even when a column lookup or a read throws
      // partway through.
      try {
        // Columns are found by name, so the mapping does not depend on the order that SELECT *
        // returns them in. If a column is missing, this throws before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfFileName: Int = getColumnIndexOrThrow(_stmt, "fileName")
        val _columnIndexOfMac: Int = getColumnIndexOrThrow(_stmt, "mac")
        val _columnIndexOfProfileName: Int = getColumnIndexOrThrow(_stmt, "profileName")
        val _columnIndexOfStart: Int = getColumnIndexOrThrow(_stmt, "start")
        val _columnIndexOfDuration: Int = getColumnIndexOrThrow(_stmt, "duration")
        val _columnIndexOfEcId: Int = getColumnIndexOrThrow(_stmt, "ecId")
        val _columnIndexOfEcStartTime: Int = getColumnIndexOrThrow(_stmt, "ecStartTime")
        val _columnIndexOfEcDuration: Int = getColumnIndexOrThrow(_stmt, "ecDuration")
        val _columnIndexOfEcUrl: Int = getColumnIndexOrThrow(_stmt, "ecUrl")
        val _columnIndexOfEcUrlImage: Int = getColumnIndexOrThrow(_stmt, "ecUrlImage")
        val _columnIndexOfEcTransportId: Int = getColumnIndexOrThrow(_stmt, "ecTransportId")
        val _columnIndexOfMaxSpeed: Int = getColumnIndexOrThrow(_stmt, "maxSpeed")
        val _columnIndexOfMaxSpeedGps: Int = getColumnIndexOrThrow(_stmt, "maxSpeedGps")
        val _columnIndexOfAvgSpeed: Int = getColumnIndexOrThrow(_stmt, "avgSpeed")
        val _columnIndexOfMaxPwm: Int = getColumnIndexOrThrow(_stmt, "maxPwm")
        val _columnIndexOfMaxCurrent: Int = getColumnIndexOrThrow(_stmt, "maxCurrent")
        val _columnIndexOfMaxPower: Int = getColumnIndexOrThrow(_stmt, "maxPower")
        val _columnIndexOfDistance: Int = getColumnIndexOrThrow(_stmt, "distance")
        val _columnIndexOfConsumptionTotal: Int = getColumnIndexOrThrow(_stmt, "consumptionTotal")
        val _columnIndexOfConsumptionByKm: Int = getColumnIndexOrThrow(_stmt, "consumptionByKm")
        val _columnIndexOfAdditionalJson: Int = getColumnIndexOrThrow(_stmt, "additionalJson")
        // Rows are appended in the order step delivers them, which the ORDER BY makes ascending
        // id.
        val _result: MutableList<TripDataDbEntry> = mutableListOf()
        // step moves to the next row and returns true while one exists. It returns false after the
        // last row, or at once for an empty result.
        while (_stmt.step()) {
          val _item: TripDataDbEntry
          val _tmpId: Int
          // Long.toInt keeps only the low 32 bits, so a stored value outside the Int range wraps
          // around: 2147483648 is read back as -2147483648. Values written by this class come from
          // Int fields and fit exactly.
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpFileName: String
          _tmpFileName = _stmt.getText(_columnIndexOfFileName)
          val _tmpMac: String
          _tmpMac = _stmt.getText(_columnIndexOfMac)
          val _tmpProfileName: String
          _tmpProfileName = _stmt.getText(_columnIndexOfProfileName)
          val _tmpStart: Int
          _tmpStart = _stmt.getLong(_columnIndexOfStart).toInt()
          val _tmpDuration: Int
          _tmpDuration = _stmt.getLong(_columnIndexOfDuration).toInt()
          val _tmpEcId: Int
          _tmpEcId = _stmt.getLong(_columnIndexOfEcId).toInt()
          val _tmpEcStartTime: Int
          _tmpEcStartTime = _stmt.getLong(_columnIndexOfEcStartTime).toInt()
          val _tmpEcDuration: Int
          _tmpEcDuration = _stmt.getLong(_columnIndexOfEcDuration).toInt()
          val _tmpEcUrl: String
          _tmpEcUrl = _stmt.getText(_columnIndexOfEcUrl)
          val _tmpEcUrlImage: String
          _tmpEcUrlImage = _stmt.getText(_columnIndexOfEcUrlImage)
          val _tmpEcTransportId: Int
          _tmpEcTransportId = _stmt.getLong(_columnIndexOfEcTransportId).toInt()
          val _tmpMaxSpeed: Float
          // The stored Double is narrowed to Float. Values this class wrote were Floats and come
          // back exact, while other reals are rounded to the nearest Float.
          _tmpMaxSpeed = _stmt.getDouble(_columnIndexOfMaxSpeed).toFloat()
          val _tmpMaxSpeedGps: Float
          _tmpMaxSpeedGps = _stmt.getDouble(_columnIndexOfMaxSpeedGps).toFloat()
          val _tmpAvgSpeed: Float
          _tmpAvgSpeed = _stmt.getDouble(_columnIndexOfAvgSpeed).toFloat()
          val _tmpMaxPwm: Float
          _tmpMaxPwm = _stmt.getDouble(_columnIndexOfMaxPwm).toFloat()
          val _tmpMaxCurrent: Float
          _tmpMaxCurrent = _stmt.getDouble(_columnIndexOfMaxCurrent).toFloat()
          val _tmpMaxPower: Float
          _tmpMaxPower = _stmt.getDouble(_columnIndexOfMaxPower).toFloat()
          val _tmpDistance: Int
          _tmpDistance = _stmt.getLong(_columnIndexOfDistance).toInt()
          val _tmpConsumptionTotal: Float
          _tmpConsumptionTotal = _stmt.getDouble(_columnIndexOfConsumptionTotal).toFloat()
          val _tmpConsumptionByKm: Float
          _tmpConsumptionByKm = _stmt.getDouble(_columnIndexOfConsumptionByKm).toFloat()
          // isNull is checked first so that a NULL column becomes a Kotlin null instead of being
          // read as text.
          val _tmpAdditionalJson: String?
          if (_stmt.isNull(_columnIndexOfAdditionalJson)) {
            _tmpAdditionalJson = null
          } else {
            _tmpAdditionalJson = _stmt.getText(_columnIndexOfAdditionalJson)
          }
          // Constructor arguments are positional and follow the column order of the insert SQL.
          // Two adjacent fields of the same type, such as maxSpeed and maxSpeedGps, would compile
          // if swapped yet silently exchange their values.
          _item =
              TripDataDbEntry(_tmpId,_tmpFileName,_tmpMac,_tmpProfileName,_tmpStart,_tmpDuration,_tmpEcId,_tmpEcStartTime,_tmpEcDuration,_tmpEcUrl,_tmpEcUrlImage,_tmpEcTransportId,_tmpMaxSpeed,_tmpMaxSpeedGps,_tmpAvgSpeed,_tmpMaxPwm,_tmpMaxCurrent,_tmpMaxPower,_tmpDistance,_tmpConsumptionTotal,_tmpConsumptionByKm,_tmpAdditionalJson)
          _result.add(_item)
        }
        _result
      } finally {
        // The statement is closed on every path, including when no row or an exception ends the
        // block.
        _stmt.close()
      }
    }
  }

  /**
   * Returns the rows whose id is in tripIds, in ascending id order rather than input order. For
   * tripIds = [7, 3, 7], the SQL ends in IN (?,?,?) ORDER BY id ASC. Rows 3 and 7 come back once
   * each, and any id with no row is simply left out.
   */
  public override fun loadAllByIds(tripIds: IntArray): List<TripDataDbEntry> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM trip_database WHERE id IN (")
    val _inputSize: Int = tripIds.size
    // Appends as many comma-separated question marks as there are ids. For size 0 it appends none,
    // which gives IN (), and SQLite accepts that as a list matching no row.
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(") ORDER BY id ASC")
    // The SQL text depends on the array size, so it is rebuilt on each call instead of being held
    // as a fixed string like the other queries.
    val _sql: String = _stringBuilder.toString()
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // SQLite parameters are numbered from 1. The counter starts there and moves forward once per
      // id, in step with the placeholders appended above.
      var _argIndex: Int = 1
      try {
        for (_item: Int in tripIds) {
          _stmt.bindLong(_argIndex, _item.toLong())
          _argIndex++
        }
        // Columns are looked up by name and rows are mapped exactly as in getAll.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfFileName: Int = getColumnIndexOrThrow(_stmt, "fileName")
        val _columnIndexOfMac: Int = getColumnIndexOrThrow(_stmt, "mac")
        val _columnIndexOfProfileName: Int = getColumnIndexOrThrow(_stmt, "profileName")
        val _columnIndexOfStart: Int = getColumnIndexOrThrow(_stmt, "start")
        val _columnIndexOfDuration: Int = getColumnIndexOrThrow(_stmt, "duration")
        val _columnIndexOfEcId: Int = getColumnIndexOrThrow(_stmt, "ecId")
        val _columnIndexOfEcStartTime: Int = getColumnIndexOrThrow(_stmt, "ecStartTime")
        val _columnIndexOfEcDuration: Int = getColumnIndexOrThrow(_stmt, "ecDuration")
        val _columnIndexOfEcUrl: Int = getColumnIndexOrThrow(_stmt, "ecUrl")
        val _columnIndexOfEcUrlImage: Int = getColumnIndexOrThrow(_stmt, "ecUrlImage")
        val _columnIndexOfEcTransportId: Int = getColumnIndexOrThrow(_stmt, "ecTransportId")
        val _columnIndexOfMaxSpeed: Int = getColumnIndexOrThrow(_stmt, "maxSpeed")
        val _columnIndexOfMaxSpeedGps: Int = getColumnIndexOrThrow(_stmt, "maxSpeedGps")
        val _columnIndexOfAvgSpeed: Int = getColumnIndexOrThrow(_stmt, "avgSpeed")
        val _columnIndexOfMaxPwm: Int = getColumnIndexOrThrow(_stmt, "maxPwm")
        val _columnIndexOfMaxCurrent: Int = getColumnIndexOrThrow(_stmt, "maxCurrent")
        val _columnIndexOfMaxPower: Int = getColumnIndexOrThrow(_stmt, "maxPower")
        val _columnIndexOfDistance: Int = getColumnIndexOrThrow(_stmt, "distance")
        val _columnIndexOfConsumptionTotal: Int = getColumnIndexOrThrow(_stmt, "consumptionTotal")
        val _columnIndexOfConsumptionByKm: Int = getColumnIndexOrThrow(_stmt, "consumptionByKm")
        val _columnIndexOfAdditionalJson: Int = getColumnIndexOrThrow(_stmt, "additionalJson")
        // Holds at most one entry per matching row, because IN matches a row once however often
        // its id is repeated in tripIds.
        val _result: MutableList<TripDataDbEntry> = mutableListOf()
        while (_stmt.step()) {
          val _item_1: TripDataDbEntry
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpFileName: String
          _tmpFileName = _stmt.getText(_columnIndexOfFileName)
          val _tmpMac: String
          _tmpMac = _stmt.getText(_columnIndexOfMac)
          val _tmpProfileName: String
          _tmpProfileName = _stmt.getText(_columnIndexOfProfileName)
          val _tmpStart: Int
          _tmpStart = _stmt.getLong(_columnIndexOfStart).toInt()
          val _tmpDuration: Int
          _tmpDuration = _stmt.getLong(_columnIndexOfDuration).toInt()
          val _tmpEcId: Int
          _tmpEcId = _stmt.getLong(_columnIndexOfEcId).toInt()
          val _tmpEcStartTime: Int
          _tmpEcStartTime = _stmt.getLong(_columnIndexOfEcStartTime).toInt()
          val _tmpEcDuration: Int
          _tmpEcDuration = _stmt.getLong(_columnIndexOfEcDuration).toInt()
          val _tmpEcUrl: String
          _tmpEcUrl = _stmt.getText(_columnIndexOfEcUrl)
          val _tmpEcUrlImage: String
          _tmpEcUrlImage = _stmt.getText(_columnIndexOfEcUrlImage)
          val _tmpEcTransportId: Int
          _tmpEcTransportId = _stmt.getLong(_columnIndexOfEcTransportId).toInt()
          val _tmpMaxSpeed: Float
          _tmpMaxSpeed = _stmt.getDouble(_columnIndexOfMaxSpeed).toFloat()
          val _tmpMaxSpeedGps: Float
          _tmpMaxSpeedGps = _stmt.getDouble(_columnIndexOfMaxSpeedGps).toFloat()
          val _tmpAvgSpeed: Float
          _tmpAvgSpeed = _stmt.getDouble(_columnIndexOfAvgSpeed).toFloat()
          val _tmpMaxPwm: Float
          _tmpMaxPwm = _stmt.getDouble(_columnIndexOfMaxPwm).toFloat()
          val _tmpMaxCurrent: Float
          _tmpMaxCurrent = _stmt.getDouble(_columnIndexOfMaxCurrent).toFloat()
          val _tmpMaxPower: Float
          _tmpMaxPower = _stmt.getDouble(_columnIndexOfMaxPower).toFloat()
          val _tmpDistance: Int
          _tmpDistance = _stmt.getLong(_columnIndexOfDistance).toInt()
          val _tmpConsumptionTotal: Float
          _tmpConsumptionTotal = _stmt.getDouble(_columnIndexOfConsumptionTotal).toFloat()
          val _tmpConsumptionByKm: Float
          _tmpConsumptionByKm = _stmt.getDouble(_columnIndexOfConsumptionByKm).toFloat()
          val _tmpAdditionalJson: String?
          if (_stmt.isNull(_columnIndexOfAdditionalJson)) {
            _tmpAdditionalJson = null
          } else {
            _tmpAdditionalJson = _stmt.getText(_columnIndexOfAdditionalJson)
          }
          _item_1 =
              TripDataDbEntry(_tmpId,_tmpFileName,_tmpMac,_tmpProfileName,_tmpStart,_tmpDuration,_tmpEcId,_tmpEcStartTime,_tmpEcDuration,_tmpEcUrl,_tmpEcUrlImage,_tmpEcTransportId,_tmpMaxSpeed,_tmpMaxSpeedGps,_tmpAvgSpeed,_tmpMaxPwm,_tmpMaxCurrent,_tmpMaxPower,_tmpDistance,_tmpConsumptionTotal,_tmpConsumptionByKm,_tmpAdditionalJson)
          _result.add(_item_1)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the first row whose fileName matches the argument under SQL LIKE, or null when none
   * does. LIKE treats % and _ in the argument as wildcards and, under SQLite's default settings,
   * ignores ASCII case, so "Trip_1.csv" also matches "trip-1.csv". There is no ORDER BY, so when
   * several rows match, the one returned is whichever SQLite yields first.
   */
  public override fun getTripByFileName(fileName: String): TripDataDbEntry? {
    val _sql: String = "SELECT * FROM trip_database WHERE fileName LIKE ? LIMIT 1"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        // fileName is bound as a parameter rather than joined into the SQL, so quotes in a name
        // cannot alter the statement. Its % and _ still act as LIKE wildcards.
        _stmt.bindText(_argIndex, fileName)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfFileName: Int = getColumnIndexOrThrow(_stmt, "fileName")
        val _columnIndexOfMac: Int = getColumnIndexOrThrow(_stmt, "mac")
        val _columnIndexOfProfileName: Int = getColumnIndexOrThrow(_stmt, "profileName")
        val _columnIndexOfStart: Int = getColumnIndexOrThrow(_stmt, "start")
        val _columnIndexOfDuration: Int = getColumnIndexOrThrow(_stmt, "duration")
        val _columnIndexOfEcId: Int = getColumnIndexOrThrow(_stmt, "ecId")
        val _columnIndexOfEcStartTime: Int = getColumnIndexOrThrow(_stmt, "ecStartTime")
        val _columnIndexOfEcDuration: Int = getColumnIndexOrThrow(_stmt, "ecDuration")
        val _columnIndexOfEcUrl: Int = getColumnIndexOrThrow(_stmt, "ecUrl")
        val _columnIndexOfEcUrlImage: Int = getColumnIndexOrThrow(_stmt, "ecUrlImage")
        val _columnIndexOfEcTransportId: Int = getColumnIndexOrThrow(_stmt, "ecTransportId")
        val _columnIndexOfMaxSpeed: Int = getColumnIndexOrThrow(_stmt, "maxSpeed")
        val _columnIndexOfMaxSpeedGps: Int = getColumnIndexOrThrow(_stmt, "maxSpeedGps")
        val _columnIndexOfAvgSpeed: Int = getColumnIndexOrThrow(_stmt, "avgSpeed")
        val _columnIndexOfMaxPwm: Int = getColumnIndexOrThrow(_stmt, "maxPwm")
        val _columnIndexOfMaxCurrent: Int = getColumnIndexOrThrow(_stmt, "maxCurrent")
        val _columnIndexOfMaxPower: Int = getColumnIndexOrThrow(_stmt, "maxPower")
        val _columnIndexOfDistance: Int = getColumnIndexOrThrow(_stmt, "distance")
        val _columnIndexOfConsumptionTotal: Int = getColumnIndexOrThrow(_stmt, "consumptionTotal")
        val _columnIndexOfConsumptionByKm: Int = getColumnIndexOrThrow(_stmt, "consumptionByKm")
        val _columnIndexOfAdditionalJson: Int = getColumnIndexOrThrow(_stmt, "additionalJson")
        // Only the first row is read, in keeping with LIMIT 1. When step finds no row, the result
        // is null.
        val _result: TripDataDbEntry?
        if (_stmt.step()) {
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpFileName: String
          _tmpFileName = _stmt.getText(_columnIndexOfFileName)
          val _tmpMac: String
          _tmpMac = _stmt.getText(_columnIndexOfMac)
          val _tmpProfileName: String
          _tmpProfileName = _stmt.getText(_columnIndexOfProfileName)
          val _tmpStart: Int
          _tmpStart = _stmt.getLong(_columnIndexOfStart).toInt()
          val _tmpDuration: Int
          _tmpDuration = _stmt.getLong(_columnIndexOfDuration).toInt()
          val _tmpEcId: Int
          _tmpEcId = _stmt.getLong(_columnIndexOfEcId).toInt()
          val _tmpEcStartTime: Int
          _tmpEcStartTime = _stmt.getLong(_columnIndexOfEcStartTime).toInt()
          val _tmpEcDuration: Int
          _tmpEcDuration = _stmt.getLong(_columnIndexOfEcDuration).toInt()
          val _tmpEcUrl: String
          _tmpEcUrl = _stmt.getText(_columnIndexOfEcUrl)
          val _tmpEcUrlImage: String
          _tmpEcUrlImage = _stmt.getText(_columnIndexOfEcUrlImage)
          val _tmpEcTransportId: Int
          _tmpEcTransportId = _stmt.getLong(_columnIndexOfEcTransportId).toInt()
          val _tmpMaxSpeed: Float
          _tmpMaxSpeed = _stmt.getDouble(_columnIndexOfMaxSpeed).toFloat()
          val _tmpMaxSpeedGps: Float
          _tmpMaxSpeedGps = _stmt.getDouble(_columnIndexOfMaxSpeedGps).toFloat()
          val _tmpAvgSpeed: Float
          _tmpAvgSpeed = _stmt.getDouble(_columnIndexOfAvgSpeed).toFloat()
          val _tmpMaxPwm: Float
          _tmpMaxPwm = _stmt.getDouble(_columnIndexOfMaxPwm).toFloat()
          val _tmpMaxCurrent: Float
          _tmpMaxCurrent = _stmt.getDouble(_columnIndexOfMaxCurrent).toFloat()
          val _tmpMaxPower: Float
          _tmpMaxPower = _stmt.getDouble(_columnIndexOfMaxPower).toFloat()
          val _tmpDistance: Int
          _tmpDistance = _stmt.getLong(_columnIndexOfDistance).toInt()
          val _tmpConsumptionTotal: Float
          _tmpConsumptionTotal = _stmt.getDouble(_columnIndexOfConsumptionTotal).toFloat()
          val _tmpConsumptionByKm: Float
          _tmpConsumptionByKm = _stmt.getDouble(_columnIndexOfConsumptionByKm).toFloat()
          val _tmpAdditionalJson: String?
          if (_stmt.isNull(_columnIndexOfAdditionalJson)) {
            _tmpAdditionalJson = null
          } else {
            _tmpAdditionalJson = _stmt.getText(_columnIndexOfAdditionalJson)
          }
          _result =
              TripDataDbEntry(_tmpId,_tmpFileName,_tmpMac,_tmpProfileName,_tmpStart,_tmpDuration,_tmpEcId,_tmpEcStartTime,_tmpEcDuration,_tmpEcUrl,_tmpEcUrlImage,_tmpEcTransportId,_tmpMaxSpeed,_tmpMaxSpeedGps,_tmpAvgSpeed,_tmpMaxPwm,_tmpMaxCurrent,_tmpMaxPower,_tmpDistance,_tmpConsumptionTotal,_tmpConsumptionByKm,_tmpAdditionalJson)
        } else {
          // Taken when no fileName matches. Callers receive null, not an exception.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the first row whose ecId matches the given number under LIKE, or null when none does.
   * SQLite compares both sides of LIKE as text, and the text of an integer contains no % or _, so
   * this behaves as an exact match: 42 matches a stored 42 but not 420. There is no ORDER BY, so
   * when several rows share the value, the one returned is whichever SQLite yields first.
   */
  public override fun getTripByElectroClubId(ecId: Int): TripDataDbEntry? {
    val _sql: String = "SELECT * FROM trip_database WHERE ecId LIKE ? LIMIT 1"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        // The Int is widened to Long and bound as an integer, and LIKE then compares it as text.
        _stmt.bindLong(_argIndex, ecId.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfFileName: Int = getColumnIndexOrThrow(_stmt, "fileName")
        val _columnIndexOfMac: Int = getColumnIndexOrThrow(_stmt, "mac")
        val _columnIndexOfProfileName: Int = getColumnIndexOrThrow(_stmt, "profileName")
        val _columnIndexOfStart: Int = getColumnIndexOrThrow(_stmt, "start")
        val _columnIndexOfDuration: Int = getColumnIndexOrThrow(_stmt, "duration")
        val _columnIndexOfEcId: Int = getColumnIndexOrThrow(_stmt, "ecId")
        val _columnIndexOfEcStartTime: Int = getColumnIndexOrThrow(_stmt, "ecStartTime")
        val _columnIndexOfEcDuration: Int = getColumnIndexOrThrow(_stmt, "ecDuration")
        val _columnIndexOfEcUrl: Int = getColumnIndexOrThrow(_stmt, "ecUrl")
        val _columnIndexOfEcUrlImage: Int = getColumnIndexOrThrow(_stmt, "ecUrlImage")
        val _columnIndexOfEcTransportId: Int = getColumnIndexOrThrow(_stmt, "ecTransportId")
        val _columnIndexOfMaxSpeed: Int = getColumnIndexOrThrow(_stmt, "maxSpeed")
        val _columnIndexOfMaxSpeedGps: Int = getColumnIndexOrThrow(_stmt, "maxSpeedGps")
        val _columnIndexOfAvgSpeed: Int = getColumnIndexOrThrow(_stmt, "avgSpeed")
        val _columnIndexOfMaxPwm: Int = getColumnIndexOrThrow(_stmt, "maxPwm")
        val _columnIndexOfMaxCurrent: Int = getColumnIndexOrThrow(_stmt, "maxCurrent")
        val _columnIndexOfMaxPower: Int = getColumnIndexOrThrow(_stmt, "maxPower")
        val _columnIndexOfDistance: Int = getColumnIndexOrThrow(_stmt, "distance")
        val _columnIndexOfConsumptionTotal: Int = getColumnIndexOrThrow(_stmt, "consumptionTotal")
        val _columnIndexOfConsumptionByKm: Int = getColumnIndexOrThrow(_stmt, "consumptionByKm")
        val _columnIndexOfAdditionalJson: Int = getColumnIndexOrThrow(_stmt, "additionalJson")
        // As in getTripByFileName, only the first row is mapped, and the result stays null when
        // step finds none.
        val _result: TripDataDbEntry?
        if (_stmt.step()) {
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpFileName: String
          _tmpFileName = _stmt.getText(_columnIndexOfFileName)
          val _tmpMac: String
          _tmpMac = _stmt.getText(_columnIndexOfMac)
          val _tmpProfileName: String
          _tmpProfileName = _stmt.getText(_columnIndexOfProfileName)
          val _tmpStart: Int
          _tmpStart = _stmt.getLong(_columnIndexOfStart).toInt()
          val _tmpDuration: Int
          _tmpDuration = _stmt.getLong(_columnIndexOfDuration).toInt()
          val _tmpEcId: Int
          _tmpEcId = _stmt.getLong(_columnIndexOfEcId).toInt()
          val _tmpEcStartTime: Int
          _tmpEcStartTime = _stmt.getLong(_columnIndexOfEcStartTime).toInt()
          val _tmpEcDuration: Int
          _tmpEcDuration = _stmt.getLong(_columnIndexOfEcDuration).toInt()
          val _tmpEcUrl: String
          _tmpEcUrl = _stmt.getText(_columnIndexOfEcUrl)
          val _tmpEcUrlImage: String
          _tmpEcUrlImage = _stmt.getText(_columnIndexOfEcUrlImage)
          val _tmpEcTransportId: Int
          _tmpEcTransportId = _stmt.getLong(_columnIndexOfEcTransportId).toInt()
          val _tmpMaxSpeed: Float
          _tmpMaxSpeed = _stmt.getDouble(_columnIndexOfMaxSpeed).toFloat()
          val _tmpMaxSpeedGps: Float
          _tmpMaxSpeedGps = _stmt.getDouble(_columnIndexOfMaxSpeedGps).toFloat()
          val _tmpAvgSpeed: Float
          _tmpAvgSpeed = _stmt.getDouble(_columnIndexOfAvgSpeed).toFloat()
          val _tmpMaxPwm: Float
          _tmpMaxPwm = _stmt.getDouble(_columnIndexOfMaxPwm).toFloat()
          val _tmpMaxCurrent: Float
          _tmpMaxCurrent = _stmt.getDouble(_columnIndexOfMaxCurrent).toFloat()
          val _tmpMaxPower: Float
          _tmpMaxPower = _stmt.getDouble(_columnIndexOfMaxPower).toFloat()
          val _tmpDistance: Int
          _tmpDistance = _stmt.getLong(_columnIndexOfDistance).toInt()
          val _tmpConsumptionTotal: Float
          _tmpConsumptionTotal = _stmt.getDouble(_columnIndexOfConsumptionTotal).toFloat()
          val _tmpConsumptionByKm: Float
          _tmpConsumptionByKm = _stmt.getDouble(_columnIndexOfConsumptionByKm).toFloat()
          val _tmpAdditionalJson: String?
          if (_stmt.isNull(_columnIndexOfAdditionalJson)) {
            _tmpAdditionalJson = null
          } else {
            _tmpAdditionalJson = _stmt.getText(_columnIndexOfAdditionalJson)
          }
          _result =
              TripDataDbEntry(_tmpId,_tmpFileName,_tmpMac,_tmpProfileName,_tmpStart,_tmpDuration,_tmpEcId,_tmpEcStartTime,_tmpEcDuration,_tmpEcUrl,_tmpEcUrlImage,_tmpEcTransportId,_tmpMaxSpeed,_tmpMaxSpeedGps,_tmpAvgSpeed,_tmpMaxPwm,_tmpMaxCurrent,_tmpMaxPower,_tmpDistance,_tmpConsumptionTotal,_tmpConsumptionByKm,_tmpAdditionalJson)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes the row with the given id in its own writable transaction. Unlike delete, it takes the
   * key directly, so callers need no entity. An id with no row changes nothing and raises no
   * error.
   */
  public override fun deleteDataById(inputId: Long): Unit {
    val _sql: String = "DELETE FROM trip_database WHERE id = ?"
    performBlocking(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, inputId)
        // One step runs the DELETE. The statement returns no rows, so the result of step is not
        // checked.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Holds the static query about converters, which needs no instance of this class.
   */
  public companion object {
    /**
     * Reports that no type converters are needed. Every field binds straight to an integer, real
     * or text column, as the binders above show.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
