/*
 * Creates a NotificationChannel from id, name and importance; that class requires API level 26.
 */
package vpn.core;

import android.app.NotificationChannel;

public abstract class NotificationChannels {

    public static NotificationChannel createChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }

}
