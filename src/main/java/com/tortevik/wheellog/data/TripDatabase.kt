package com.tortevik.wheellog.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

/** Локальная база поездок. Реализация — [TripDatabase_Impl], её Room находит сам по имени. */
@Database(entities = [TripDataDbEntry::class], version = 1, exportSchema = false)
abstract class TripDatabase : RoomDatabase() {
    abstract fun tripDao(): TripDao

    companion object {
        @Volatile
        private var instance: TripDatabase? = null

        /** Одна база на процесс, файл "trip_database". */
        fun getDataBase(context: Context): TripDatabase =
            instance ?: synchronized(this) {
                instance ?: Room.databaseBuilder(context.applicationContext, TripDatabase::class.java, "trip_database")
                    .build()
                    .also { instance = it }
            }
    }
}
