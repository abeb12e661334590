/*
 * Sealed base for providers that map a key and optional arguments to a contextual result.
 */
package app.contextual

import app.property.ContextualKey
import app.result.ContextualResult

sealed class ContextualProvider {

    abstract fun getContextual(contextualKey: ContextualKey, arguments: List<*> = emptyList<Any>()): ContextualResult

}
