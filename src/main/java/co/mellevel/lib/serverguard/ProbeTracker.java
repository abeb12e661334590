/*
 * Holds its owning listener, an untyped map and a counter that starts at 1; DnsGuardManager
 * creates one and passes itself as the owner.
 */
package co.mellevel.lib.serverguard;

import java.util.HashMap;
import java.util.Map;

class ProbeTracker {

  private final ProbeListener owner;
  private final Map probeMap = new HashMap();
  private int probeCount = 1;

  interface ProbeListener {

  }

  ProbeTracker(ProbeListener owner) {
    this.owner = owner;
  }
}
