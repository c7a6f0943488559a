/*
 * Keeps the app-wide objects that every screen reaches through the static
 * getGlobalApplicationContext: onCreate stores this instance there and builds the one DataManager.
 * Activities add and remove themselves from activityList, and setCurrentActivity records one in a
 * static field. The Drive manager is built lazily by the one-argument getter, which must run
 * before the no-argument getter returns anything but null.
 */
package ks.yang.secondsim;

import android.app.Activity;
import android.app.Application;

import java.util.ArrayList;

import ks.yang.secondsim.data.DataManager;
import ks.yang.secondsim.googledrive.GoogleDriveManager;

/**
 * Holds what the screens share: the data manager, the open activities, the one in the
 * foreground, and one GoogleDriveManager for the app.
 */
public class GlobalApplication extends Application {
    private static GlobalApplication instance;
    private static Activity currentActivity;

    private DataManager dataManager;
    private GoogleDriveManager googleDriveManager;
    private final ArrayList<Activity> activityList = new ArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();
        // Static callers get null until onCreate has run, and the DataManager is null until the
        // next line runs.
        instance = this;
        dataManager = new DataManager(this);
    }

    public static GlobalApplication getGlobalApplicationContext() {
        return instance;
    }

    public static void setCurrentActivity(Activity activity) {
        currentActivity = activity;
    }

    public DataManager getDataManager() {
        return dataManager;
    }

    public void addActivity(Activity activity) {
        activityList.add(activity);
    }

    public void removeActivity(Activity activity) {
        activityList.remove(activity);
    }

    /**
     * Created for the first activity that asks; later callers hand it their own activity.
     */
    public GoogleDriveManager getGoogleDriveManager(Activity activity) {
        // The first caller's activity builds the manager; every later call points the same manager
        // at the caller's activity instead.
        if (googleDriveManager == null) {
            googleDriveManager = new GoogleDriveManager(activity);
        } else {
            googleDriveManager.setActivity(activity);
        }
        return googleDriveManager;
    }

    /**
     * Returns null until some activity has called getGoogleDriveManager(Activity).
     */
    public GoogleDriveManager getGoogleDriveManager() {
        return googleDriveManager;
    }
}
