/*
 * Callback with one no-argument method that runs a single action.
 */
package vpn.core;

public interface ActionCallback {
    void onAction();
}
