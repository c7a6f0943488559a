/*
 * On Android 8.0 (API 26) and later, keeps the app's notification channels in line with three
 * parallel arrays of channel ids, name resources and importances.
 * createNotificationChannel(Context) reads the channels the system already holds for the app,
 * deletes any whose id is not listed, and creates any listed id that is missing. The other methods
 * are thin wrappers around NotificationManager that do nothing, or return null, below API 26.
 * startNotificationSettings opens the system settings page for one channel.
 */
package ks.yang.secondsim.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.provider.Settings;

import java.util.List;

import ks.yang.secondsim.R;

public class NotificationChannelManager {
    public static final String NOTIFICATION_CHANNEL_ID = "noti_channel_background";
    public static final int NOTIFICATION_CHANNEL_NAME = R.string.notification_name_google;

    /**
     * The three arrays are read by the same index, so an entry added to one must be added to the
     * other two at the same position.
     */
    private static final String[] CHANNEL_ID_LIST = {
            NOTIFICATION_CHANNEL_ID
    };

    private static final int[] CHANNEL_NAME_LIST = {
            NOTIFICATION_CHANNEL_NAME
    };

    /**
     * Low importance lets the channel post without making a sound.
     */
    private static final int[] CHANNEL_IMPORTANCE_LIST = {
            NotificationManager.IMPORTANCE_LOW
    };


    public static void createNotificationChannel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            List<NotificationChannel> channels = getNotificationChannels(context);

            // With no existing channels, every listed channel is created and the two reconciling
            // passes below are skipped.
            if (channels == null || channels.size() <= 0) {
                for (int i = 0; i < CHANNEL_ID_LIST.length; i++) {
                    createNotificationChannel(context, CHANNEL_ID_LIST[i], CHANNEL_NAME_LIST[i], CHANNEL_IMPORTANCE_LIST[i]);
                }
                return;
            }

            for (int i = 0; i < channels.size(); i++) {
                // A value of 1 marks a channel whose id is not in CHANNEL_ID_LIST, so the channel
                // must be deleted.
                int deleteResult = 1;
                NotificationChannel channel = channels.get(i);
                for (int j = 0; j < CHANNEL_ID_LIST.length; j++) {
                    if (CHANNEL_ID_LIST[j].equals(channel.getId())) {
                        deleteResult = 0;
                        break;
                    }
                }

                if (deleteResult == 1) {
                    deleteNotoficationChannel(context, channel.getId());
                    // Removing an entry shifts later ones down, so i steps back to examine the
                    // entry now at the same index. With unlisted channels "a" and "b", both get
                    // deleted instead of "b" being skipped.
                    channels.remove(i);
                    i--;
                }
            }

            // After the deletions only listed channels remain, so this pass creates each listed id
            // that is still absent and leaves existing ones as they are.
            for (int i = 0; i < CHANNEL_ID_LIST.length; i++) {
                int createResult = 0;
                for (int j = 0; j < channels.size(); j++) {
                    NotificationChannel channel = channels.get(j);
                    if (CHANNEL_ID_LIST[i].equals(channel.getId())) {
                        createResult = 1;
                        break;
                    }
                }

                if (createResult == 0) {
                    createNotificationChannel(context, CHANNEL_ID_LIST[i], CHANNEL_NAME_LIST[i], CHANNEL_IMPORTANCE_LIST[i]);
                }
            }
        }
    }

    /**
     * Turns a name resource into a channel with green lights and no launcher badge, then registers
     * it through the public overload.
     */
    private static void createNotificationChannel(Context context, String channelId, int resId, int importance) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId, context.getString(resId), importance);
            channel.enableLights(true);
            channel.setLightColor(Color.GREEN);
            channel.setShowBadge(false);

            createNotificationChannel(context, channel);
        }
    }

    public static void createNotificationChannel(Context context, NotificationChannel channel) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = getNotificationManager(context);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Returns null below API 26, and also whatever the system returns for an unknown id.
     */
    public static NotificationChannel getNotificationChannel(Context context, String channelId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = getNotificationManager(context);
            return notificationManager.getNotificationChannel(channelId);
        }

        return null;
    }

    public static List<NotificationChannel> getNotificationChannels(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = getNotificationManager(context);
            return notificationManager.getNotificationChannels();
        }

        return null;
    }

    public static void deleteNotoficationChannel(Context context, String channelId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = getNotificationManager(context);
            notificationManager.deleteNotificationChannel(channelId);
        }
    }


    private static NotificationManager getNotificationManager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Opens the system settings page for one channel of this app, identified by package name and
     * channel id.
     */
    public static void startNotificationSettings(Context context, String channelId) {
        Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
        intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
        intent.putExtra(Settings.EXTRA_CHANNEL_ID, channelId);
        context.startActivity(intent);
    }
}
