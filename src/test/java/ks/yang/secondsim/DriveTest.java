/*
 * Robolectric tests of the settings tab's Google rows and the auto backup service, run against a
 * local DriveServer. launch installs a SIM and a Google account, starts the server on port 443 and
 * opens settings. Rows are addressed by position: 1 is the account, 2 backup, 3 restore and 4 auto
 * backup. signIn answers the account picker's result; confirm clears old toasts before pressing
 * OK, so waitForToast only sees the outcome of that step. Uploads are compared byte for byte with
 * the local database file, and file ids show whether a backup was replaced.
 */
package ks.yang.secondsim;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import replacement.DriveServer;

import ks.yang.secondsim.googledrive.GoogleAutoBackupService;
import ks.yang.secondsim.util.Util;
import ks.yang.secondsim.view.MainActivity;

/** The Google account, backup, restore and auto backup rows of the settings tab, and the auto backup service. */
@RunWith(RobolectricTestRunner.class)
public class DriveTest {
    private static final String EMAIL = "me@gmail.com";
    private static final String OTHER = "other@gmail.com";
    private DriveServer drive;
    private MainActivity main;

    @Before
    public void launch() throws Exception {
        Device.setUp(Device.sim(0, "SKT", "+821011112222"));
        shadowOf(AccountManager.get(Device.app())).addAccount(new Account(EMAIL, "com.google"));
        drive = new DriveServer();
        // The server takes the HTTPS port and uses the trust store named in the JVM's system
        // properties.
        drive.start(443, System.getProperty("javax.net.ssl.trustStore"), System.getProperty("javax.net.ssl.trustStorePassword"));
        openSettings();
    }

    @After
    public void stopDrive() throws Exception {
        // A test that stops the server itself sets drive to null so it is not stopped twice.
        if (drive != null) {
            drive.stop();
        }
    }

    private void openSettings() throws Exception {
        main = Device.launchMain();
        main.findViewById(R.id.activity_main_tab_setting).performClick();
        Device.idle();
    }

    private View row(int position) {
        ListView list = main.findViewById(R.id.fragment_setting_listview);
        return list.getAdapter().getView(position, null, list);
    }

    private String rowBody(int position) {
        return ((TextView) row(position).findViewById(R.id.listitem_setting_body_textview)).getText().toString();
    }

    private void tapRow(int position) {
        ListView list = main.findViewById(R.id.fragment_setting_listview);
        list.performItemClick(null, position, 0);
        Device.idle();
    }

    /** Taps the account row and picks the given Google account of the device in the sign-in screen. */
    private void signIn(String email) {
        tapRow(1);
        Intent signIn = shadowOf(main).getNextStartedActivityForResult().intent;
        // Answers the picker as AccountManager would, with the chosen name under KEY_ACCOUNT_NAME.
        shadowOf(main).receiveResult(signIn, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, email));
        Device.idle();
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void confirm() {
        // Without this reset, a toast left from an earlier step could satisfy the next
        // waitForToast at once.
        ShadowToast.reset();
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Device.idle();
    }

    private static void waitForToast(String text) throws InterruptedException {
        Device.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private List<String> driveNames() {
        List<String> names = new ArrayList<>();
        for (DriveServer.DriveFile file : drive.files(EMAIL)) {
            names.add(file.name);
        }
        return names;
    }

    private DriveServer.DriveFile driveFile(String prefix) {
        for (DriveServer.DriveFile file : drive.files(EMAIL)) {
            // Returns the first match in the server's order, so tests use prefixes that match
            // exactly one file.
            if (file.name.startsWith(prefix)) {
                return file;
            }
        }
        throw new AssertionError("no " + prefix + " in " + driveNames());
    }

    private File localDatabase() {
        return new File(Util.getDBPath(main), "secondSim_v1.0.db");
    }

    private void backUp() throws InterruptedException {
        tapRow(2);
        confirm();
        waitForToast("Backup complete");
    }

    @Test
    public void accountRowSignsInAndOut() {
        assertEquals("Tap to log in", rowBody(1));
        signIn(EMAIL);
        assertEquals(EMAIL, rowBody(1));

        tapRow(1);
        // When signed in, tapping the account row offers logout instead of the picker.
        assertEquals("Google logout", shadowOf(dialog()).getTitle().toString());
        confirm();
        assertEquals("Tap to log in", rowBody(1));
    }

    @Test
    public void anotherAccountBacksUpAndRestoresInItsOwnDrive() throws Exception {
        shadowOf(AccountManager.get(Device.app())).addAccount(new Account(OTHER, "com.google"));
        signIn(EMAIL);
        Device.addGroup("Family", "Mom", "01012341111");
        backUp();
        byte[] first = driveFile("secondSim_").content;
        tapRow(1);
        confirm();
        signIn(OTHER);
        assertEquals(OTHER, rowBody(1));
        Device.addGroup("Other", "Bob", "01055556666");
        backUp();

        // The first account still holds only its folder and first backup, byte for byte unchanged.
        assertEquals(2, drive.files(EMAIL).size());
        assertArrayEquals(first, driveFile("secondSim_").content);
        List<DriveServer.DriveFile> other = drive.files(OTHER);
        assertEquals(2, other.size());
        // The second account's backup at index 1, after its own folder, holds the current
        // database, including the Other group.
        assertArrayEquals(Files.readAllBytes(localDatabase().toPath()), other.get(1).content);

        tapRow(3);
        ListView files = dialog().findViewById(R.id.layout_google_restore_popup_listview);
        Device.waitFor(() -> files.getAdapter().getCount() > 0);
        // Restore lists only the signed-in account's single backup.
        assertEquals(1, files.getAdapter().getCount());
    }

    @Test
    public void backupAsksToLogInThenUploadsIntoTheSecondSimFolder() throws Exception {
        tapRow(2);
        // Backup while signed out asks to log in first.
        assertEquals("Google login", shadowOf(dialog()).getTitle().toString());
        signIn(EMAIL);
        Device.addGroup("Family", "Mom", "01012341111");

        tapRow(2);
        String message = ((TextView) dialog().findViewById(R.id.layout_google_backup_popup_message_textview)).getText().toString();
        assertTrue(message, message.matches("SecondSim/secondSim_\\d{6}_\\d{6}\\.db"));
        confirm();
        waitForToast("Backup complete");
        DriveServer.DriveFile folder = driveFile("SecondSim");
        assertEquals("application/vnd.google-apps.folder", folder.mimeType);
        DriveServer.DriveFile backup = driveFile("secondSim_");
        // substring(10) drops "SecondSim/" (9 letters plus the slash), leaving the file name shown
        // in the popup.
        assertEquals(message.substring(10), backup.name);
        assertEquals(List.of(folder.id), backup.parents);
        assertArrayEquals(Files.readAllBytes(localDatabase().toPath()), backup.content);

        tapRow(2);
        // With the check set, the new upload replaces the old one: still two files, folder and
        // backup, but the backup has a new id.
        dialog().findViewById(R.id.layout_google_backup_popup_check_layout).performClick();
        confirm();
        waitForToast("Backup complete");
        assertEquals(2, drive.files(EMAIL).size());
        assertNotEquals(backup.id, driveFile("secondSim_").id);
    }

    @Test
    public void failedUploadShowsTheFailToast() throws Exception {
        signIn(EMAIL);
        Device.addGroup("Family", "Mom", "01012341111");
        // With the server stopped, the upload cannot connect and ends in the failure toast.
        drive.stop();
        drive = null;
        tapRow(2);
        confirm();
        waitForToast("Backup failed");
    }

    @Test
    public void restoreListsTheBackupsAndLoadsTheChosenOne() throws Exception {
        signIn(EMAIL);
        Device.addGroup("Family", "Mom", "01012341111");
        backUp();
        Device.addGroup("Other", "Bob", "01055556666");

        tapRow(3);
        ListView files = dialog().findViewById(R.id.layout_google_restore_popup_listview);
        Device.waitFor(() -> files.getAdapter().getCount() > 0);
        // Other was added after the backup, so there is still just one backup to choose.
        assertEquals(1, files.getAdapter().getCount());
        ShadowToast.reset();
        files.performItemClick(null, 0, 0);
        waitForToast("Restore complete");

        main.findViewById(R.id.activity_main_tab_contact).performClick();
        Device.idle();
        RecyclerView tabs = main.findViewById(R.id.fragment_contact_recyclerview);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < tabs.getChildCount(); i++) {
            names.add(((TextView) tabs.getChildAt(i)).getText().toString());
        }
        // After the restore, Other is gone, because the stored database was replaced by the
        // backed-up one.
        assertEquals(List.of("Family", "Phone contacts"), names);
    }

    /** Adds a contact and closes MainActivity; runs the auto backup service that closing starts. */
    private GoogleAutoBackupService changeAndClose(String group) throws Exception {
        Device.addGroup(group, "Ann", "01012345678");
        // Finishing and destroying MainActivity is what starts the auto backup service.
        main.finish();
        Device.screen.pause().stop().destroy();
        Intent start = shadowOf(Device.app()).getNextStartedService();
        assertEquals(GoogleAutoBackupService.class.getName(), start.getComponent().getClassName());
        // The service is built from the exact intent that closing sent, then polled until it stops
        // itself.
        GoogleAutoBackupService service = Robolectric.buildService(GoogleAutoBackupService.class, start).create().get();
        Device.waitFor(() -> shadowOf(service).isStoppedBySelf());
        return service;
    }

    @Test
    public void autoBackupUploadsWhenTheAppClosesAfterAChange() throws Exception {
        signIn(EMAIL);
        // Tapping row 4 turns auto backup on, and its icon shows the checked drawable.
        tapRow(4);
        ImageView check = row(4).findViewById(R.id.listitem_setting_icon_imageview);
        assertEquals(R.drawable.ic_check_box_20_ok, shadowOf(check.getBackground()).getCreatedFromResId());

        changeAndClose("Family");
        String first = driveFile("secondSim_auto_").id;
        // After the upload, the pending-change flag is cleared.
        assertFalse(GlobalApplication.getGlobalApplicationContext().getDataManager().isHaveAutoBackUpData());

        // The app starts again in a new process: no Drive manager yet, and the settings tab is not opened.
        ReflectionHelpers.setField(GlobalApplication.getGlobalApplicationContext(), "googleDriveManager", null);
        // Only launching MainActivity again must be enough to rebuild the Drive access the service
        // needs.
        main = Device.launchMain();
        changeAndClose("Work");
        assertEquals(2, drive.files(EMAIL).size());
        // Still two files, folder and one auto backup, but with a new id, so each auto upload
        // replaces the previous one.
        assertNotEquals(first, driveFile("secondSim_auto_").id);
    }

    @Test
    public void aFailedUploadKeepsTheEarlierBackups() throws Exception {
        signIn(EMAIL);
        tapRow(4);
        changeAndClose("Family");
        openSettings();
        String auto = driveFile("secondSim_auto_").id;
        // Moving the database file away makes every later upload fail.
        assertTrue(localDatabase().renameTo(new File(localDatabase().getPath() + ".moved")));

        tapRow(2);
        dialog().findViewById(R.id.layout_google_backup_popup_check_layout).performClick();
        confirm();
        waitForToast("Backup failed");
        // The failed manual backup with the replace option set left the existing auto backup in
        // place.
        assertEquals(auto, driveFile("secondSim_auto_").id);

        // The system restarts the sticky service with no intent.
        GlobalApplication.getGlobalApplicationContext().getDataManager().setHaveAutoBackUpData(true);
        // The flag is set by hand so the service has a pending change to upload.
        GoogleAutoBackupService service = Robolectric.buildService(GoogleAutoBackupService.class).create().get();
        // The null intent is the sticky restart case; the service must handle it without an extra.
        service.onStartCommand(null, 0, 1);
        Device.waitFor(() -> shadowOf(service).isStoppedBySelf());
        assertEquals(2, drive.files(EMAIL).size());
        // That run fails too, since the database is still moved, and the earlier auto backup stays
        // unchanged.
        assertEquals(auto, driveFile("secondSim_auto_").id);
    }
}
