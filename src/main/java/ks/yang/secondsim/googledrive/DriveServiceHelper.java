/*
 * Pairs an activity with an already built Drive service; both fields are final and are set only by
 * the constructor.
 */
package ks.yang.secondsim.googledrive;

import android.app.Activity;

import com.google.api.services.drive.Drive;

/**
 * Keeps the Drive service that GoogleDriveManager builds once a Google account is set.
 */
public class DriveServiceHelper {
    private final Activity activity;
    private final Drive driveService;

    public DriveServiceHelper(Activity activity, Drive driveService) {
        this.activity = activity;
        this.driveService = driveService;
    }
}
