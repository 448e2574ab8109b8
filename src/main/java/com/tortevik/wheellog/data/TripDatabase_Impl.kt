package com.tortevik.wheellog.data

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

/**
 * Реализация [TripDatabase] в том виде, в каком её строит Room 2.7, написанная вручную
 * (процессор аннотаций не запускается, [TripDao_Impl] уже лежит готовым).
 * Хэш схемы — MD5 текста CREATE TABLE ниже; версия схемы 1.
 */
@Suppress("UNCHECKED_CAST", "DEPRECATION", "RestrictedApi")
public class TripDatabase_Impl : TripDatabase() {
  private val _tripDao: Lazy<TripDao> = lazy {
    TripDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(1, IDENTITY_HASH, IDENTITY_HASH) {
      public override fun createAllTables(connection: SQLiteConnection) {
        connection.execSQL(CREATE_TRIPS)
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '$IDENTITY_HASH')")
      }

      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `trip_database`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columns: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // Порядок и типы — как в CREATE TABLE; у id позиция в первичном ключе 1.
        for ((name, type, notNull) in COLUMNS) {
          _columns.put(name, TableInfo.Column(name, type, notNull, if (name == "id") 1 else 0, null,
              TableInfo.CREATED_FROM_ENTITY))
        }
        val _info: TableInfo = TableInfo("trip_database", _columns, mutableSetOf(), mutableSetOf())
        val _existing: TableInfo = read(connection, "trip_database")
        if (!_info.equals(_existing)) {
          return RoomOpenDelegate.ValidationResult(false, """trip_database(com.tortevik.wheellog.data.TripDataDbEntry).
              | Expected:
              |""".trimMargin() + _info + """
              |
              | Found:
              |""".trimMargin() + _existing)
        }
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "trip_database")
  }

  public override fun clearAllTables() {
    super.performClear(false, "trip_database")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(TripDao::class, TripDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  public override fun tripDao(): TripDao = _tripDao.value

  private companion object {
    /** MD5 текста [CREATE_TRIPS]. */
    const val IDENTITY_HASH: String = "5d8aaa62c54b92e91e24343e3c197f05"

    const val CREATE_TRIPS: String =
        "CREATE TABLE IF NOT EXISTS `trip_database` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `fileName` TEXT NOT NULL, `mac` TEXT NOT NULL, `profileName` TEXT NOT NULL, `start` INTEGER NOT NULL, `duration` INTEGER NOT NULL, `ecId` INTEGER NOT NULL, `ecStartTime` INTEGER NOT NULL, `ecDuration` INTEGER NOT NULL, `ecUrl` TEXT NOT NULL, `ecUrlImage` TEXT NOT NULL, `ecTransportId` INTEGER NOT NULL, `maxSpeed` REAL NOT NULL, `maxSpeedGps` REAL NOT NULL, `avgSpeed` REAL NOT NULL, `maxPwm` REAL NOT NULL, `maxCurrent` REAL NOT NULL, `maxPower` REAL NOT NULL, `distance` INTEGER NOT NULL, `consumptionTotal` REAL NOT NULL, `consumptionByKm` REAL NOT NULL, `additionalJson` TEXT)"

    /** Столбцы таблицы: имя, тип, NOT NULL. */
    val COLUMNS: List<Triple<String, String, Boolean>> = listOf(
        Triple("id", "INTEGER", true),
        Triple("fileName", "TEXT", true),
        Triple("mac", "TEXT", true),
        Triple("profileName", "TEXT", true),
        Triple("start", "INTEGER", true),
        Triple("duration", "INTEGER", true),
        Triple("ecId", "INTEGER", true),
        Triple("ecStartTime", "INTEGER", true),
        Triple("ecDuration", "INTEGER", true),
        Triple("ecUrl", "TEXT", true),
        Triple("ecUrlImage", "TEXT", true),
        Triple("ecTransportId", "INTEGER", true),
        Triple("maxSpeed", "REAL", true),
        Triple("maxSpeedGps", "REAL", true),
        Triple("avgSpeed", "REAL", true),
        Triple("maxPwm", "REAL", true),
        Triple("maxCurrent", "REAL", true),
        Triple("maxPower", "REAL", true),
        Triple("distance", "INTEGER", true),
        Triple("consumptionTotal", "REAL", true),
        Triple("consumptionByKm", "REAL", true),
        Triple("additionalJson", "TEXT", false),
    )
  }
}
