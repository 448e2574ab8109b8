/*
 * Wraps a deferred Koin lookup of AppConfig as a no-argument function, so the instance is resolved
 * only when invoke is called.
 */
package com.tortevik.wheellog

import android.content.ComponentCallbacks
import org.koin.android.ext.android.getKoinScope
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import kotlin.jvm.functions.Function0

class LoggingServiceAppConfigProvider(
    private val callbacks: ComponentCallbacks,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : Function0<Any> {
    override fun invoke(): Any {
        // Each call repeats the scope lookup with the stored qualifier and parameter factory.
        return callbacks.getKoinScope().get(AppConfig::class, qualifier, parameters)
    }
}
