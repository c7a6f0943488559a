/*
 * A foreground service that shows a low-priority notification as soon as it is created and then,
 * when Drive auto-backup is on and the default-preferences flag says there is data, uploads the
 * local database file through the app-wide GoogleDriveManager. Once an auto-upload result arrives
 * it clears the flag and stops itself. If either check fails it stops at once. All of this work
 * starts from onCreate, so starting the service again while it is running does not begin a second
 * upload.
 */
package ks.yang.secondsim.googledrive;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import ks.yang.secondsim.GlobalApplication;
import ks.yang.secondsim.R;
import ks.yang.secondsim.data.DB;
import ks.yang.secondsim.data.DataManager;
import ks.yang.secondsim.util.NotificationChannelManager;
import ks.yang.secondsim.util.Util;
import ks.yang.secondsim.view.IntroActivity;

public class GoogleAutoBackupService extends Service {
    /**
     * This id is passed to startForeground to identify the notification that keeps the service in
     * the foreground.
     */
    private final int NOTIFI_SERVICE_FOREGROUND_AUTO_BACKUP_ID = 1001;

    private NotificationCompat.Builder notificationBuilder;

    public GoogleAutoBackupService() {

    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.e("test", "NotifiService onCreate");
        // The service goes foreground before the upload is requested, so the notification is
        // already showing while the upload runs.
        startForegroundService();
        requestGoogleAutoBackUp();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky service restarted by the system gets a null intent.
        if (intent != null) intent.getAction();

        // Returns the superclass's value; the intent's action is read but does not change
        // anything.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public void requestGoogleAutoBackUp() {
        // Both checks must hold; otherwise the else branch stops the service without contacting
        // Drive.
        if (getGoogleDriveManager().isAutoBackup()
                && getDataManager().isHaveAutoBackUpData()) {
            String fileName = getGoogleDriveManager().getAutoBackupDBFileName();
            String path = Util.getDBPath(this);
            // The listener is registered on the shared manager, and only onResult does anything
            // here.
            getGoogleDriveManager().setOnGoogleDriveListener(new GoogleDriveManager.OnGoogleDriveListener() {
                @Override
                public void onLogIn(GoogleSignInAccount account) {
                }

                @Override
                public void onLogout() {
                }

                @Override
                public void onResult(int reqType, final GoogleDriveManager.ResultData result) {
                    // The check uses result.reqType rather than the reqType parameter, and the
                    // flag is cleared for any auto-upload result without looking at the result's
                    // other contents.
                    if (result.reqType == GoogleDriveManager.GOOGLE_REQ_TYPE_AUTO_UPLOAD) {
                        getDataManager().setHaveAutoBackUpData(false);
                        stopSelf();
                    }
                }
            });
            String loadingMessage = "Drive auto backup...";
            // Passes the backup file name, the backup folder, the database file name, the local
            // database path and the loading message to the manager.
            getGoogleDriveManager().requestAutoUploadFile(fileName, GoogleDriveManager.BACKUP_FOLDER_NAME, DB.FILE_NAME, path, loadingMessage);
        } else {
            // With nothing to upload the service stops right away, and the foreground notification
            // goes with it.
            stopSelf();
        }
    }

    /**
     * The manager is looked up from the application object on every call rather than stored in a
     * field.
     */
    public GoogleDriveManager getGoogleDriveManager() {
        return GlobalApplication.getGlobalApplicationContext().getGoogleDriveManager();
    }

    public DataManager getDataManager() {
        return GlobalApplication.getGlobalApplicationContext().getDataManager();
    }

    private void startForegroundService() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Intent resultIntent = new Intent(this, IntroActivity.class);
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 and flags 0; tapping the notification opens IntroActivity in a new task.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, resultIntent, 0);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On Android 8 and later a notification needs a channel, and this one must already be
            // registered for it to show.
            notificationBuilder = new NotificationCompat.Builder(this, NotificationChannelManager.NOTIFICATION_CHANNEL_ID);
        } else {
            notificationBuilder = new NotificationCompat.Builder(this);
        }
        notificationBuilder.setSmallIcon(Util.getNotificationIcon());
        notificationBuilder.setTicker(getString(R.string.app_name));
        notificationBuilder.setWhen(System.currentTimeMillis());
        notificationBuilder.setContentIntent(pendingIntent);
        notificationBuilder.setDefaults(NotificationCompat.DEFAULT_ALL);
        // Minimum priority keeps the notification low-key, and setOnlyAlertOnce stops later
        // updates to the same notification from alerting again.
        notificationBuilder.setPriority(NotificationCompat.PRIORITY_MIN);
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle().bigText(getNotificationMessage());
        notificationBuilder.setStyle(bigTextStyle);
        notificationBuilder.setOnlyAlertOnce(true);
        // Auto-cancel is off, so tapping the notification opens the activity without dismissing
        // it.
        notificationBuilder.setAutoCancel(false);
        startForeground(NOTIFI_SERVICE_FOREGROUND_AUTO_BACKUP_ID, notificationBuilder.build());
    }

    private String getNotificationMessage() {
        // The message is the auto-backup string resource alone; the concatenation starts from an
        // empty string.
        String message = "";
        message += getString(R.string.noti_message_auto_backup);
        return message;
    }
}
