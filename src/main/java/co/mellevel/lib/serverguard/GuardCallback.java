/*
 * Abstract receiver for a GuardResult with a tag, plus a reset hook; its package-private methods
 * can only be implemented inside this package.
 */
package co.mellevel.lib.serverguard;

import guardresult.GuardResult;

public abstract class GuardCallback {
  abstract void deliverResult(GuardResult result, String tag);

  abstract void reset();
}
