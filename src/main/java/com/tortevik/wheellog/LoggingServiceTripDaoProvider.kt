/*
 * Defers a Koin lookup of TripDao behind a no-argument function; invoke resolves it from the
 * component's scope using the stored qualifier and parameter factory.
 */
package com.tortevik.wheellog

import android.content.ComponentCallbacks
import com.tortevik.wheellog.data.TripDao
import org.koin.android.ext.android.getKoinScope
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import kotlin.jvm.functions.Function0

class LoggingServiceTripDaoProvider(
    private val callbacks: ComponentCallbacks,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : Function0<Any> {
    override fun invoke(): Any {
        // The result is typed as Any, so callers must cast it to TripDao.
        return callbacks.getKoinScope().get(TripDao::class, qualifier, parameters)
    }
}
