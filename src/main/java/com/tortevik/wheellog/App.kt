package com.tortevik.wheellog

import android.app.Application
import androidx.work.Configuration
import com.tortevik.wheellog.data.TripDatabase
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import org.koin.dsl.module
import timber.log.Timber

/**
 * Приложение: Koin с настройками и базой поездок, WorkManager по требованию,
 * журнал сессии в файл и отправка накопившихся логов падений.
 */
class App : Application(), Configuration.Provider {

    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        startKoin {
            androidContext(this@App)
            modules(module {
                single { AppConfig(androidContext()) }
                single { TripDatabase.getDataBase(androidContext()).tripDao() }
            })
        }
        Timber.plant(FileLoggingTree(this))
        AppLogUploadWorker.enqueueCrashes(this)
    }
}
