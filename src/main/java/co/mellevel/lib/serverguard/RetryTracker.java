/*
 * Holds its owning listener, an untyped map and a counter that starts at 1; DnsGuardManager
 * creates one and passes itself as the owner.
 */
package co.mellevel.lib.serverguard;

import java.util.HashMap;
import java.util.Map;

class RetryTracker {

  private final RetryListener owner;
  private final Map retryMap = new HashMap();
  private int retryCount = 1;

  interface RetryListener {
  }

  RetryTracker(RetryListener owner) {
    this.owner = owner;
  }
}
