/*
 * Callback reporting that an invite operation failed or finished.
 */
package co.mellevel.lib.interfaces;

public interface IInviteListener {
    void onFail();
    void onFinish();
}
