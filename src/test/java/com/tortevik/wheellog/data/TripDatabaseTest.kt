/*
 * Checks a Room trip table, obtained through TripDatabase.getDataBase on a Robolectric application
 * context. A row saved under a file name must be found by that name, come back from loadAllByIds
 * and then be deleted; all DAO calls run on one worker thread.
 */
package com.tortevik.wheellog.data

import androidx.test.core.app.ApplicationProvider
import java.util.concurrent.Executors
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TripDatabaseTest {

    @After
    fun tearDown() {
        // Each test ends by stopping the global Koin context, so the next test does not find one
        // still running.
        org.koin.core.context.stopKoin()
    }

    /** Запись, поиск по имени файла и удаление через TripDao_Impl (Room не пускает в UI-поток). */
    @Test
    fun tripRoundTrip() {
        val dao = TripDatabase.getDataBase(ApplicationProvider.getApplicationContext()).tripDao()
        // get() blocks until the block ends and rethrows any failed assertion from the worker, so
        // a failed check still fails the test.
        Executors.newSingleThreadExecutor().submit {
            dao.insert(TripDataDbEntry(fileName = "2026_06_03_12_00_00.csv", mac = "AA:BB:CC:DD:EE:FF", maxSpeed = 41.5f))
            val found = dao.getTripByFileName("2026_06_03_12_00_00.csv")!!
            assertEquals("AA:BB:CC:DD:EE:FF", found.mac)
            assertEquals(41.5f, found.maxSpeed)
            assertEquals(listOf(found), dao.loadAllByIds(intArrayOf(found.id)))
            dao.deleteDataById(found.id.toLong())
            assertNull(dao.getTripByFileName("2026_06_03_12_00_00.csv"))
        }.get()
    }
}
