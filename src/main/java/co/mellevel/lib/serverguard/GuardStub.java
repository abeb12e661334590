/*
 * An empty package-private class; reportIpBlock creates an instance of it.
 */
package co.mellevel.lib.serverguard;

class GuardStub {
}
