/*
 * An empty abstract base type with no members; subclasses supply all behaviour.
 */
package co.mellevel.lib.proxy.core;

public abstract class CompletionCallback {

}
