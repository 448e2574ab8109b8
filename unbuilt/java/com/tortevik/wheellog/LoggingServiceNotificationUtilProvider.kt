/*
 * Defers resolving NotificationUtil from the component's Koin scope until invoke runs, and returns
 * the result typed as Any.
 */
package com.tortevik.wheellog

import android.content.ComponentCallbacks
import com.tortevik.wheellog.utils.NotificationUtil
import org.koin.android.ext.android.getKoinScope
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import kotlin.jvm.functions.Function0

class LoggingServiceNotificationUtilProvider(
    private val callbacks: ComponentCallbacks,
    private val qualifier: Qualifier?,
    private val function: (() -> ParametersHolder)?
) : Function0<Any> {
    override fun invoke(): Any {
        // The parameter factory, held as function, is handed to Koin unchanged and may be null.
        return callbacks.getKoinScope().get(NotificationUtil::class, qualifier, function)
    }
}
