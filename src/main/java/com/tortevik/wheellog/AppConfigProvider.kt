/*
 * Resolves AppConfig through Koin on every call, so holders can read config through a plain
 * function value.
 */
package com.tortevik.wheellog

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

internal class AppConfigProvider(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?
) : () -> AppConfig {
    /**
     * Falls back to the root scope only when the component is not a KoinScopeComponent.
     */
    override operator fun invoke() =
        (component as? KoinScopeComponent)?.scope?.get<AppConfig>(
            qualifier,
            parameters
        ) ?: component.getKoin().scopeRegistry.rootScope.get<AppConfig>(
            qualifier,
            parameters
        )
}
