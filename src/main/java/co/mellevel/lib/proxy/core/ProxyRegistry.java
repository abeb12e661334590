/*
 * Process-wide singleton that first fills two shared node lists through ProxyUtil.loadProxies,
 * then launches at most one fetcher task. It picks the Do53 fetcher when the Do53 list is
 * non-empty, otherwise the DoH fetcher when the DoH list is non-empty. The started flag is set
 * only when a task is launched.
 */
package co.mellevel.lib.proxy.core;

import android.content.Context;

import app.doh.DohFetcher;

import dns.Do53Fetcher;

import java.util.ArrayList;
import java.util.List;

public class ProxyRegistry {
    /**
     * volatile together with the double-checked lock in getInstance ensures that only one instance
     * is created.
     */
    private static volatile ProxyRegistry instance;
    private volatile boolean started;

    /**
     * Raw lists of ProxyNode, filled by ProxyUtil and deduplicated with ProxyNode.equals. start
     * never clears them, so repeated calls add only nodes not already present.
     */
    public static final List do53Proxies = new ArrayList();
    public static final List dohProxies = new ArrayList();

    private static final List pendingTasks = new ArrayList();

    private ProxyRegistry() {

    }

    public static ProxyRegistry getInstance() {
        if (instance == null) {
            synchronized (ProxyRegistry.class) {
                if (instance == null) {
                    instance = new ProxyRegistry();
                }
            }
        }
        return instance;
    }

    public void start(Context context) {
        ProxyUtil.loadProxies(context);
        final List localTasks = pendingTasks;
        // pendingTasks holds only the tasks of the latest start call.
        localTasks.clear();
        if (do53Proxies.isEmpty()) {
            if (!dohProxies.isEmpty()) {
                localTasks.add(new DohFetcher(context));
            }
        } else {
            localTasks.add(new Do53Fetcher(context));
        }
        if (!localTasks.isEmpty()) {
            started = true;
            for (ProxyLoadTask task : (List<ProxyLoadTask>) localTasks) {
                // Each task is started through ProxyLoadTask.run on the calling thread.
                task.run();
            }
        }
    }

    public boolean isStarted() {
        return this.started;
    }
}
