package com.tortevik.wheellog.data

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update

/** Поездки в локальной базе; реализация — [TripDao_Impl]. Все вызовы блокирующие, не из UI-потока. */
@Dao
interface TripDao {
    @Insert
    fun insert(vararg tripDatumTuples: TripDataDbEntry)

    @Delete
    fun delete(vararg tripDatumTuples: TripDataDbEntry)

    @Update
    fun update(vararg tripDatumTuples: TripDataDbEntry)

    @Query("SELECT * FROM trip_database ORDER BY id ASC")
    fun getAll(): List<TripDataDbEntry>

    @Query("SELECT * FROM trip_database WHERE id IN (:tripIds) ORDER BY id ASC")
    fun loadAllByIds(tripIds: IntArray): List<TripDataDbEntry>

    @Query("SELECT * FROM trip_database WHERE fileName LIKE :fileName LIMIT 1")
    fun getTripByFileName(fileName: String): TripDataDbEntry?

    @Query("SELECT * FROM trip_database WHERE ecId LIKE :ecId LIMIT 1")
    fun getTripByElectroClubId(ecId: Int): TripDataDbEntry?

    @Query("DELETE FROM trip_database WHERE id = :inputId")
    fun deleteDataById(inputId: Long)
}
