/*
 * Resolves a NotificationUtil from Koin when invoked, so the class can act as a deferred provider
 * for a component. A component that has its own scope resolves from that scope, and any other
 * component resolves from the root scope. The qualifier and the parameter factory are passed
 * through unchanged.
 */
package com.tortevik.wheellog

import com.tortevik.wheellog.utils.NotificationUtil
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class NotificationUtilInjector(
    private val thisInject: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: Function0<ParametersHolder>?
) : Function0<NotificationUtil> {

    override fun invoke(): NotificationUtil {
        return if (this.thisInject is KoinScopeComponent) {
            (this.thisInject as KoinScopeComponent).scope.get(
                NotificationUtil::class,
                this.qualifier, this.parameters
            )
        } else {
            this.thisInject.koin.scopeRegistry.rootScope.get(
                NotificationUtil::class,
                this.qualifier, this.parameters
            )
        }
    }
}
