/*
 * Sets up two SIMs, three provider contact rows and, after launch, one saved group, and starts
 * both local servers on port 443 with the trust store named by JVM properties. The servers are
 * stopped in a finally block, so a failure in run still shuts them down. run goes through the
 * screens in the order the app shows them: the two start-up dialogs, then each tab, then the phone
 * contacts list. show draws each view tree into a PNG and prints its visible texts.
 */
package ks.yang.secondsim;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import ks.yang.secondsim.view.MainActivity;
import replacement.DriveServer;
import replacement.VersionServer;

/**
 * The start: runs the app in Robolectric as the launcher does, on a sample device with a few phone
 * contacts and one saved group, with the version server and Drive replacements running on this
 * machine, and for each screen writes a screenshot under target/screens and prints its texts.
 * Run with: mvn test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class Start {
    /**
     * The path is relative to the working directory, so the images land under the directory the
     * test runs in.
     */
    private static final File SCREENS = new File("target/screens");

    @Test
    public void start() throws Exception {
        Device.setUp(Device.sim(0, "SKT", "+821011112222"), Device.sim(1, "KT", "+821033334444"));
        // Registers the contacts provider before any rows are added to it.
        Device.contactsProvider();
        Device.addPhoneContact(1, "Kim Minji", "010-5555-1234", "+821055551234", Phone.TYPE_MOBILE);
        // The same contact in another format, right after the first row, so the list merges the
        // two as RulesTest checks.
        Device.addPhoneContact(1, "Kim Minji", "+82 10-5555-1234", "+821055551234", Phone.TYPE_HOME);
        Device.addPhoneContact(2, "Lee Jun", "010-7777-8888", "+821077778888", Phone.TYPE_WORK);
        VersionServer versionServer = new VersionServer();
        versionServer.putApp(Device.app().getPackageName(), "SecondSim", 2, "2.0",
                "https://play.google.com/store/apps/details?id=ks.yang.secondsim", "https://play.google.com/store/search?q=Yang");
        // The trust store path and password come from system properties, which must be set when
        // the test runs.
        versionServer.start(443, System.getProperty("javax.net.ssl.trustStore"), System.getProperty("javax.net.ssl.trustStorePassword"));
        DriveServer driveServer = new DriveServer();
        driveServer.start(443, System.getProperty("javax.net.ssl.trustStore"), System.getProperty("javax.net.ssl.trustStorePassword"));
        try {
            run();
        } finally {
            versionServer.stop();
            driveServer.stop();
        }
    }

    private void run() throws Exception {
        MainActivity main = Device.launchMain();
        Device.addGroup("Family", "Mom", "010-1234-1111", "Dad", "010-2222-3333");
        SCREENS.mkdirs();

        // Two SIMs and none saved: the app asks which one to use. The version server knows a newer
        // version: the app offers the update.
        Device.waitFor(() -> ShadowDialog.getShownDialogs().size() == 2);
        // Dialogs are listed in the order shown: the chooser first, the update offer second; the
        // update is dismissed first because it was shown last.
        Dialog chooser = ShadowDialog.getShownDialogs().get(0);
        Dialog update = ShadowDialog.getShownDialogs().get(1);
        show("update-popup", update.getWindow().getDecorView());
        ((AlertDialog) update).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        show("sim-chooser", chooser.getWindow().getDecorView());
        ((AlertDialog) chooser).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the confirm click and the work it starts finish before any tab is touched.
        Device.idle();

        // Tabs and file names are paired by index.
        int[] tabs = {R.id.activity_main_tab_dial, R.id.activity_main_tab_contact, R.id.activity_main_tab_setting};
        String[] names = {"dialer", "contacts", "settings"};
        for (int i = 0; i < tabs.length; i++) {
            main.findViewById(tabs[i]).performClick();
            Device.idle();
            show(names[i], main.getWindow().getDecorView());
        }
        main.findViewById(R.id.activity_main_tab_contact).performClick();
        Device.idle();
        RecyclerView groups = main.findViewById(R.id.fragment_contact_recyclerview);
        // The last group row is clicked; the next screenshot is saved as the phone contacts list.
        groups.getChildAt(groups.getChildCount() - 1).performClick();
        Device.idle();
        show("phone-contacts", main.getWindow().getDecorView());
    }

    private static void show(String name, View root) throws Exception {
        // The root must already be laid out, because createBitmap throws on a zero width or
        // height.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // Fills the bitmap with white first, so areas the views leave transparent come out white
        // in the PNG.
        bitmap.eraseColor(Color.WHITE);
        root.draw(new Canvas(bitmap));
        File file = new File(SCREENS, name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        StringBuilder texts = new StringBuilder();
        collectTexts(root, texts);
        System.out.println("== " + name + " (" + file + "):" + texts);
    }

    private static void collectTexts(View view, StringBuilder texts) {
        // Skips hidden branches, so the printout holds only texts a user could see.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append("\n  ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
