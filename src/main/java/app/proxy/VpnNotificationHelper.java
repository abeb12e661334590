/*
 * Builds and posts the single ongoing VPN status notification and stores the disconnect-reminder
 * preference. showVpnNotification and updateForegroundNotification both map a status code to a
 * title, text, icon, tap intent and action buttons through the shared private helpers. They post
 * under one random id and promote a Service context to the foreground. Both are synchronized on
 * the class and share lazily filled statics: the NotificationManager, the icon id map and the
 * notifyActive flag, which only showVpnNotification recomputes. setNotificationActivity supplies
 * the activity that every tap intent targets.
 */
package app.proxy;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.VpnNotifyReceiver;
import co.mellevel.lib.VpnNotifyService;
import co.mellevel.lib.model.VpnServer;

import free.vpn.unblock.proxy.freenetvpn.R;

import vpn.core.NotificationChannels;

import app.util.DeviceUtils;
import app.util.Logger;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * Builds the VPN status notification. Status codes used here:
 * -2 connected but slow, -1 disconnected, 0 disconnected automatically,
 * 2-4 connecting, 8 connected.
 */
public abstract class VpnNotificationHelper {

    /**
     * Fetched lazily from the first context that needs it and reused for every later call.
     */
    private static NotificationManager notificationManager;
    /**
     * Target activity for every tap intent, set through setNotificationActivity.
     */
    private static Class notificationActivity;

    /**
     * Fixed for as long as the class stays loaded, so every status update replaces the same
     * notification.
     */
    private static final int notificationId;
    /**
     * Raw map from the keys connected, connecting and logo to drawable resource ids.
     */
    private static final Map iconIds = new HashMap();
    /**
     * Set from the status by showVpnNotification and read by the title, icon, tap-intent and
     * action helpers; updateForegroundNotification reuses whatever value was set last.
     */
    private static boolean notifyActive = false;

    static {
        Random random = new Random(System.currentTimeMillis());
        // nextInt(3000) gives 0 to 2999, so the id lies between 2000 and 4999; a new process
        // normally picks a different one.
        notificationId = random.nextInt(3000) + 2000;
    }

    private static void loadNotificationIcons(Context context) {
        // The map is filled only while it is empty: if no drawable resolves, the lookup repeats on
        // the next call, but once any id is stored the missing ones are never looked up again.
        if (iconIds.isEmpty()) {
            int id = context.getResources().getIdentifier("icon_vpn_status_connected", "drawable", context.getPackageName());
            if (id != 0) {
                iconIds.put("connected", id);
            }

            id = context.getResources().getIdentifier("icon_vpn_status_connecting", "drawable", context.getPackageName());
            if (id != 0) {
                iconIds.put("connecting", id);
            }

            id = context.getResources().getIdentifier("icon_master", "drawable", context.getPackageName());
            if (id != 0) {
                iconIds.put("logo", id);
            }
        }
    }

    public static void deliverDisconnectNotify(Context context) {
        try {
            // Starts VpnNotifyService only while the VPN is down and the user allows disconnect
            // reminders; any exception is logged and reported instead of thrown.
            if (!VpnAgent.getInstance(context).isConnected() && isDisconnectNotifyAllowed(context)) {
                final Intent intent = new Intent(context, VpnNotifyService.class);
                // From Android O the service is started with startForegroundService, and the
                // intent carries foreground_service=true.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    intent.putExtra("foreground_service", true);
                    context.startForegroundService(intent);
                } else {
                    context.startService(intent);
                }
            }
        } catch (Exception e) {
            Logger.error("VpnNotificationHelper", "deliverDisconnectNotify, exception:" + e.getMessage());
            DeviceUtils.reportException(e);
        }
    }

    public static void disableDisconnectNotify(Context context) {
        // Stores 0 so that isDisconnectNotifyAllowed returns false, then stops the service.
        ProxyPrefs.putInt(context, "allow_disconnect_notify", 0);
        final Intent intent = new Intent(context, VpnNotifyService.class);
        context.stopService(intent);
    }

    public static void enableDisconnectNotify(Context context) {
        // Stores 1 first so that the check inside deliverDisconnectNotify passes.
        ProxyPrefs.putInt(context, "allow_disconnect_notify", 1);
        deliverDisconnectNotify(context);
    }

    private static CharSequence buildActionText(Context context, int resId) {
        SpannableString text = new SpannableString(context.getString(resId));
        // Tints the whole label, from index 0 to its length.
        text.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.notification_action_text_color)), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return text;
    }

    private static String getNotificationText(Context context, int status, String... params) {
        // Statuses not listed, such as 1, 9 or 11, fall through to the generic starting text.
        switch (status) {
            case -2:
                return context.getString(R.string.change_location_to_fix_the_problem);
            case -1:
                return context.getString(R.string.connect_to_browse_your_favorite_content);
            case 0:
            case 13:
            case 15:
                return context.getString(R.string.notify_disconnected_msg_new);
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 10:
                // ConfigLock.isBlockingEnabled chooses between the two connecting messages; both
                // include the server label.
                if (ConfigLock.isBlockingEnabled(context)) {
                    return context.getString(R.string.connecting_kill_msg, getServerLabel(context));
                }
                return context.getString(R.string.connecting_nokill_msg, getServerLabel(context));
            case 8:
                try {
                    // For status 8 with params, params[0] is appended after a space to the
                    // connected message; without params, the plain message is returned.
                    if (params != null && params.length > 0) {
                        return context.getString(R.string.notify_connected_msg_new, getServerLabel(context)) + " " + params[0];
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return context.getString(R.string.notify_connected_msg_new, getServerLabel(context));
            case 12:
            case 14:
                return context.getString(R.string.notify_connected_msg, getServerLabel(context));
            default:
                return context.getString(R.string.state_starting);
        }
    }

    private static PendingIntent buildContentIntent(Context context, int status, String... params) {
        try {
            // The tap intent carries params[0] as its action extra; callers pass "server" for
            // status -2 and "home" for every other status.
            Intent intent = new Intent(context, notificationActivity);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            if (params != null && params.length > 0) {
                intent.putExtra("action", params[0]);
            }

            // Only statuses -2, 8, 2 to 4, 0 and an active -1 get the tray-click and source
            // extras; any other status opens the activity with just the action extra.
            switch (status) {
                case -2:
                    intent.putExtra("user_click_notification_tray", true);
                    intent.putExtra("source", "connected_slow");
                    break;
                case 8:
                    intent.putExtra("user_click_notification_tray", true);
                    intent.putExtra("source", "connected");
                    break;
                case 2:
                case 3:
                case 4:
                    intent.putExtra("user_click_notification_tray", true);
                    intent.putExtra("source", "connecting");
                    break;
                case 0:
                    intent.putExtra("user_click_notification_tray", true);
                    intent.putExtra("source", "disconnected_auto");
                    break;
                case -1:
                    if (notifyActive) {
                        intent.putExtra("user_click_notification_tray", true);
                        intent.putExtra("source", "disconnected");
                        intent.putExtra("result", "connect");
                    }
                    break;
            }

            // Using the status as the request code keeps one PendingIntent per status, and
            // FLAG_UPDATE_CURRENT refreshes its extras on each build; any failure returns null,
            // which the builder then receives as the tap target.
            return PendingIntent.getActivity(context, status, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } catch (Exception ignored) {
        }
        return null;
    }

    private static String getServerLabel(Context context) {
        // With no current server, the label is an empty string.
        VpnServer server = VpnAgent.getInstance(context).getCurrentServer();
        if (server == null) return "";

        String countryFlag = server.country;
        if (!TextUtils.isEmpty(server.area)) {
            // Only the part of area before the first "@#" is used as the city. Country US with
            // area Dallas@#2 gives US-Dallas, or the optimized_for text around Dallas when
            // AppUtils.isOptimizedServer holds; an empty area gives just the country.
            String city = server.area.split("@#")[0];
            String serverLabel = countryFlag + "-" + city;
            if (AppUtils.isOptimizedServer(server)) {
                serverLabel = countryFlag + "-" + context.getString(R.string.optimized_for, city);
            }
            return serverLabel;
        }
        return countryFlag;
    }

    public static boolean isDisconnectNotifyAllowed(Context context) {
        // Defaults to not allowed: only a stored value of exactly 1 counts.
        return ProxyPrefs.getInt(context, "allow_disconnect_notify", 0) == 1;
    }

    public static synchronized void showVpnNotification(Context context, int status, String... params) {
        try {
            if (status == 8) {
                Logger.debug("VpnNotificationHelper", "vpnStatus:" + status);
            }

            if (context == null) return;

            // When disconnect reminders are off, the -1 status cancels every notification this app
            // has posted, not only the VPN one, and returns without posting or calling
            // startForeground.
            if (status == -1 && !isDisconnectNotifyAllowed(context)) {
                Logger.warn("VpnNotificationHelper", "Disallow disconnect notify, skip...");
                if (notificationManager == null) {
                    notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                }
                if (notificationManager != null) {
                    notificationManager.cancelAll();
                }
                return;
            }

            // Because a disallowed -1 has already returned above, notifyActive is always true at
            // this point in this method.
            notifyActive = shouldNotifyForStatus(context, status);
            loadNotificationIcons(context);

            if (notificationManager == null) {
                notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            }
            if (notificationManager == null) {
                return;
            }

            // "VPN Service" is both the builder's channel id and the id of the channel created
            // below.
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "VPN Service");
            notificationBuilder.setColor(ContextCompat.getColor(context, R.color.notification_action_text_color));

            applyTitle(context, notificationBuilder, status);
            applyIcon(notificationBuilder);

            String notificationText;
            if (params != null && params.length > 0) {
                notificationText = getNotificationText(context, status, params);
            } else {
                notificationText = getNotificationText(context, status);
            }
            notificationBuilder.setContentText(notificationText);

            notificationBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);

            PendingIntent contentIntent = null;
            if (status == -2) {
                contentIntent = buildContentIntent(context, status, "server");
            } else {
                contentIntent = buildContentIntent(context, status, "home");
            }

            notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(notificationText));
            notificationBuilder.setContentIntent(contentIntent);
            // The action buttons reuse the tap intent, so pressing one opens the same screen as
            // tapping the notification; the only exception is the ignore button for -1.
            addNotificationActions(context, notificationBuilder, contentIntent, status);

            notificationBuilder.setOngoing(true);
            // The notification stays ongoing for every status, and every status except -2
            // auto-cancels, so tapping a -2 notification leaves it shown.
            notificationBuilder.setAutoCancel(status != -2);
            // This later setColor replaces the color set when the builder was created.
            notificationBuilder.setColor(context.getResources().getColor(R.color.notification_bg_color));
            notificationBuilder.setWhen(System.currentTimeMillis());
            notificationBuilder.setVisibility(Notification.VISIBILITY_PUBLIC);

            // On Android O and later, the channel is created on every call with lights, vibration
            // and sound turned off, before the builder is pointed at it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String channelName = context.getString(R.string.channel_connection_status_name);
                ChannelSetup.prepare();
                NotificationChannel chan = NotificationChannels.createChannel("VPN Service", channelName, NotificationManager.IMPORTANCE_DEFAULT);
                chan.enableLights(false);
                chan.enableVibration(false);
                chan.setVibrationPattern(new long[]{0L});
                chan.setSound(null, null);
                notificationManager.createNotificationChannel(chan);
                notificationBuilder.setChannelId("VPN Service");
            }

            notificationBuilder.setCategory(Notification.CATEGORY_SERVICE);
            notificationBuilder.setLocalOnly(true);
            Notification notification = notificationBuilder.build();
            // Posting under the same id replaces the previous status notification instead of
            // adding another one.
            notificationManager.notify(notificationId, notification);

            if (context instanceof Service) {
                Service service = (Service) context;
                // API 34 and later pass the special-use foreground service type; earlier versions
                // use the two-argument startForeground.
                if (Build.VERSION.SDK_INT >= 34) {
                    service.startForeground(notificationId, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
                } else {
                    service.startForeground(notificationId, notification);
                }
            }
        } catch (Throwable e) {
            // Any Throwable from the steps above, startForeground included, is reported rather
            // than thrown to the caller.
            DeviceUtils.reportException(e);
        }
    }

    private static boolean shouldNotifyForStatus(Context context, int status) {
        // Only -1 depends on the preference; every other status counts as active.
        if (status == -1) {
            return isDisconnectNotifyAllowed(context);
        }
        return true;
    }

    public static void setNotificationActivity(Class activity) {
        notificationActivity = activity;
    }

    private static void addNotificationActions(Context context, NotificationCompat.Builder builder, PendingIntent intent, int status) {
        if (context == null) {
            return;
        }
        // Statuses not listed, including the connecting codes, get no buttons.
        switch (status) {
            case -2:
                builder.addAction(0, buildActionText(context, R.string.change_location), intent);
                break;
            case 8:
                builder.addAction(0, buildActionText(context, R.string.state_disconnected), intent);
                break;
            case 0:
                builder.addAction(0, buildActionText(context, R.string.reconnect), intent);
                break;
            case -1:
                if (notifyActive) {
                    builder.addAction(0, buildActionText(context, R.string.connect), intent);
                    // The ignore button sends a broadcast to VpnNotifyReceiver with notification=1
                    // and request code 1, separate from the activity intents keyed by status.
                    Intent intentIgnore = new Intent().setClass(context, VpnNotifyReceiver.class);
                    intentIgnore.putExtra("notification", 1);
                    PendingIntent pendingIgnore = PendingIntent.getBroadcast(context, 1, intentIgnore, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    builder.addAction(0, buildActionText(context, R.string.notify_text_ignore), pendingIgnore);
                }
                break;
            default:
                break;
        }
    }

    private static void applyTitle(Context context, NotificationCompat.Builder builder, int status) {
        if (builder == null || context == null) {
            return;
        }
        String title;
        switch (status) {
            case -2:
                title = context.getString(R.string.feel_speed_slow);
                break;
            case 8:
            case 12:
            case 14:
                title = context.getString(R.string.notify_connected_title);
                break;
            case -1:
                // An inactive -1 gets an empty title; showVpnNotification never reaches this case,
                // because it returns early for a disallowed -1.
                title = notifyActive ? context.getString(R.string.turbo_vpn_disconnected) : "";
                break;
            case 0:
            case 13:
            case 15:
                title = context.getString(R.string.notify_disconnected_title);
                break;
            default:
                // The default branch covers the connecting codes and any unknown status. With
                // blocking on, it shows the kill-switch title; otherwise it shows the connecting
                // text, filled with the server label when that text holds a %s placeholder.
                if (ConfigLock.isBlockingEnabled(context)) {
                    title = context.getString(R.string.state_kill_switch_notification_title);
                } else {
                    String connectText = context.getString(R.string.state_connecting);
                    if (connectText.contains("%s")) {
                        title = String.format(connectText, getServerLabel(context));
                    } else {
                        title = context.getString(R.string.state_connecting);
                    }
                }
                break;
        }
        builder.setContentTitle(title);
    }

    private static void applyIcon(NotificationCompat.Builder builder) {
        // With notifyActive set, the logo is the only icon tried. Otherwise connecting is
        // preferred over connected whatever the status, and when no id resolved, no small icon is
        // set.
        if (notifyActive) {
            if (iconIds.containsKey("logo")) {
                builder.setSmallIcon((Integer) iconIds.get("logo"));
            }
            return;
        }

        if (iconIds.containsKey("connecting")) {
            builder.setSmallIcon((Integer) iconIds.get("connecting"));
        } else if (iconIds.containsKey("connected")) {
            builder.setSmallIcon((Integer) iconIds.get("connected"));
        }
    }

    public static synchronized void updateForegroundNotification(Context context, int status) {
        // Only a Service context is handled, since the notification is then passed to
        // startForeground; any other context returns at once.
        if (!(context instanceof Service)) {
            return;
        }
        if (notificationManager == null) {
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }
        if (notificationManager == null) {
            return;
        }

        // Unlike showVpnNotification, this method does not recompute notifyActive and has no
        // try/catch, BigTextStyle, priority, timestamp or visibility setting; the text also
        // ignores params.
        loadNotificationIcons(context);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "VPN Service");
        notificationBuilder.setColor(ContextCompat.getColor(context, R.color.notification_action_text_color));

        applyTitle(context, notificationBuilder, status);
        applyIcon(notificationBuilder);
        String notificationText = getNotificationText(context, status);
        notificationBuilder.setContentText(notificationText)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setLocalOnly(true);

        PendingIntent contentIntent;
        if (status == -2) {
            contentIntent = buildContentIntent(context, status, "server");
        } else {
            contentIntent = buildContentIntent(context, status, "home");
        }
        notificationBuilder.setContentIntent(contentIntent);
        addNotificationActions(context, notificationBuilder, contentIntent, status);

        notificationBuilder.setOngoing(true)
                .setAutoCancel(status != -2)
                .setColor(context.getResources().getColor(R.color.notification_bg_color));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = context.getString(R.string.channel_connection_status_name);
            ChannelSetup.prepare();
            NotificationChannel chan = NotificationChannels.createChannel("VPN Service", channelName, NotificationManager.IMPORTANCE_DEFAULT);
            chan.enableLights(false);
            chan.enableVibration(false);
            chan.setVibrationPattern(new long[]{0L});
            chan.setSound(null, null);
            notificationManager.createNotificationChannel(chan);
            notificationBuilder.setChannelId("VPN Service");
        }

        Notification notification = notificationBuilder.build();
        notificationManager.notify(notificationId, notification);
        // Exceptions from notify or startForeground propagate to the caller.
        Service serviceContext = (Service) context;
        if (Build.VERSION.SDK_INT >= 34) {
            serviceContext.startForeground(notificationId, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
        } else {
            serviceContext.startForeground(notificationId, notification);
        }
    }
}
