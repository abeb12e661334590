/*
 * Abstract base implementing the delegate's CallFactory contract and adding no members.
 */
package api;

public abstract class AbstractCallFactory implements BaseApiServiceDelegate.CallFactory {
}
