/*
 * Runs activation in the background. If no valid activated user exists, it activates one against
 * the API. Otherwise it refreshes the user's remaining quota. Each run broadcasts step 101 at the
 * start and step 102 at the end on the activate-status action. Activation retries across the VIP
 * or normal API hosts, chosen by usingVipServer. On success it queues a CheckServerThread and,
 * when the helper supports VIP, queries remains and saves the user. A static running flag shared
 * by all instances stops a second thread from starting while one runs.
 */
package co.mellevel.lib.net;

import android.content.Context;
import android.content.Intent;

import co.mellevel.lib.helper.AppTypeNotFoundException;
import co.mellevel.lib.helper.HelperFactory;
import co.mellevel.lib.model.VpnUser;
import co.mellevel.lib.utils.StatUtil;
import co.mellevel.lib.utils.ThreadPoolManager;
import co.mellevel.lib.utils.UrlGenerator;
import co.mellevel.lib.utils.VpnData;
import co.mellevel.lib.utils.VpnHelper;
import co.mellevel.lib.utils.VpnSharePref;
import co.mellevel.lib.utils.VpnUtils;

public class ActivateUserThread extends Thread {

    /**
     * Two hours in milliseconds.
     */
    private static final long UPDATE_USER_INTERVAL = 2 * 3600 * 1000;
    private Context context;
    /**
     * Shared by all instances and read from other threads through isRunning, hence static and
     * volatile.
     */
    private static volatile boolean running = false;
    /**
     * Captured from VpnData.isVipUser() at construction; enableVipServer can override it.
     */
    private boolean usingVipServer;

    public ActivateUserThread(Context context) {
        this.context = context;
        this.usingVipServer = VpnData.isVipUser();
    }

    public void enableVipServer(boolean enable) {
        this.usingVipServer = enable;
    }

    /**
     * Checking and setting the flag under the class lock stops two threads from both seeing it
     * false. Starting while another run is active is silently ignored, and this instance never
     * runs.
     */
    @Override
    public synchronized void start() {
        synchronized (ActivateUserThread.class) {
            if (!running) {
                running = true;
                super.start();
            }
        }
    }

    public static boolean isRunning() {
        return running;
    }

    @Override
    public void run() {
        running = true;
        VpnUtils.setupApiServer();

        sendStep(101);
        StatUtil.sendStat(context, "vpn_1_active_start");
        // An already activated user is only refreshed when the helper supports VIP, but both
        // update and finish stats are still sent.
        if (isNeedReactivate(context)) {
            running = true;
            activateUser();
        } else {
            try {
                if (HelperFactory.getAppHelper().supportVip()) {
                    updateUser(VpnData.user);
                }
            } catch (AppTypeNotFoundException e) {
                e.printStackTrace();
            }
            StatUtil.sendStat(context, "vpn_1_active_update");
            StatUtil.sendStat(context, "vpn_1_active_finish");
        }

        sendStep(102);
        running = false;
    }

    private String getUrl(UrlGenerator.Method method) {
        if (usingVipServer) {
            return UrlGenerator.getVipUrl(method);
        }

        return UrlGenerator.getUrl(method);
    }

    /**
     * Reactivation is needed when there is no user, the real id is 0, or preferences say the user
     * is not activated. The context is not used.
     */
    public static boolean isNeedReactivate(Context context) {
        if (VpnData.user == null || VpnData.user.mRealId == 0) {
            return true;
        }

        return !VpnSharePref.getInstance().getIsActivated();
    }

    /**
     * Returns false when the helper lacks VIP support. If the helper lookup throws, it falls
     * through to the two-hour check against the last update time.
     */
    public static boolean isNeedUpdateUer() {
        try {
            if (!HelperFactory.getAppHelper().supportVip()) {
                return false;
            }
        } catch (AppTypeNotFoundException e) {
            e.printStackTrace();
        }
        long lastUpdateTime = VpnSharePref.getInstance().getUpdateUserTime();
        return System.currentTimeMillis() - lastUpdateTime > UPDATE_USER_INTERVAL;
    }

    /**
     * Each failed attempt moves to the next VIP or normal host and stops after as many attempts as
     * that list has hosts. With 3 hosts, at most 3 activation calls are made.
     */
    private boolean activateUser() {
        StatUtil.sendStat(context, "vpn_1_active_with_server_start");
        int times = 0;
        VpnUser user;
        do {
            String url = getUrl(UrlGenerator.Method.ACTIVATE);
            user = VpnUtils.activateFromApi(context, url);
            times++;

            if (user == null) {
                if (usingVipServer) {
                    if (times >= UrlGenerator.getVipServerSize()) {
                        break;
                    }

                    UrlGenerator.moveNextVip();
                } else {
                    if (times >= UrlGenerator.getNorServerSize()) {
                        break;
                    }

                    UrlGenerator.moveNextServer();
                }

                // An invalid network ends activation after the first failure instead of trying
                // more hosts.
                if (VpnData.isInvalidNet) {
                    StatUtil.sendStat(context, "vpn_1_active_fail");
                    return false;
                }
            }
        } while (user == null);

        if (user == null) {
            StatUtil.sendStat(context, "vpn_1_active_fail");
            return false;
        }

        // An illegal user is reported by broadcast only. No success stats are sent and no server
        // check is queued.
        if (user.mVpnId == VpnUser.ILLEGAL_USER_ID) {
            Intent intent = new Intent(VpnHelper.getActivateStatusAction());
            intent.putExtra("illegal_user", true);
            context.sendBroadcast(intent);
            return false;
        }

        StatUtil.sendStat(context, "vpn_1_active_succ", "times", String.valueOf(times));
        StatUtil.sendStat(context, "vpn_1_active_finish");
        // Both ids being 0 is recorded as invalid, but the flow continues.
        if (user.mVpnId == 0 && user.mRealId == 0) {
            StatUtil.sendStat(context, "vpn_1_active_invalid");
        }

        ThreadPoolManager.getInstance().addTask(new CheckServerThread(context));

        // When VIP is supported the result is updateUser's, which is always true. False comes only
        // from the helper lookup throwing.
        try {
            if (HelperFactory.getAppHelper().supportVip()) {
                return updateUser(user);
            }

            return true;
        } catch (AppTypeNotFoundException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * The user is saved only when the remains query succeeds, yet true is returned either way.
     */
    private boolean updateUser(VpnUser user) {
        String url = getUrl(UrlGenerator.Method.REMAIN);
        if (VpnUtils.queryRemains(context, user, url)) {
            VpnUtils.saveUser(context, user);
        }

        return true;
    }

    /**
     * Broadcasts a step code on the activate-status action so listeners can follow the progress.
     */
    private void sendStep(int step) {
        Intent intent = new Intent(VpnHelper.getActivateStatusAction());
        intent.putExtra("step", step);
        context.sendBroadcast(intent);
    }
}
