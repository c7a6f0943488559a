/*
 * Runs the app's start-up version check under Robolectric against a local VersionServer and checks
 * what the user sees. Each test gets a one-SIM device first and may fill and start the server. It
 * then launches MainActivity and waits until the serial AsyncTask queue is past the check. After
 * that it looks at the popup, the settings list's version row or the stored preferences, and the
 * server is stopped after every test.
 */
package ks.yang.secondsim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import replacement.VersionServer;

import ks.yang.secondsim.view.MainActivity;

/** The version check against the version server's replacement. */
@RunWith(RobolectricTestRunner.class)
public class VersionTest {
    private static final String MARKET = "https://play.google.com/store/apps/details?id=ks.yang.secondsim";
    private VersionServer server;
    private MainActivity main;

    @Before
    public void device() {
        Device.setUp(Device.sim(0, "SKT", "+821011112222"));
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    private void startServer(int versionCode, String versionName) throws Exception {
        server = new VersionServer();
        server.putApp("ks.yang.secondsim", "SecondSim", versionCode, versionName, MARKET, "https://play.google.com/store/search?q=Yang");
        // putApp numbers entries in order, so the app gets idx 1 and this package idx 2; the
        // answer must be picked by package, and equalVersionOpensNoPopup reads that 1 back as
        // app_idx.
        server.putApp("other.app", "Other", 9, "9.0", "", "");
        // The JVM's trust store path doubles as the server's key store, so the certificate the
        // server shows is one the client already trusts.
        server.start(443, System.getProperty("javax.net.ssl.trustStore"), System.getProperty("javax.net.ssl.trustStorePassword"));
    }

    /** Launches and waits until the version check has run to its end and handed its answer on. */
    private void launch() throws Exception {
        main = Device.launchMain();
        CountDownLatch checked = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs its tasks one at a time in order, so this countdown runs only after
        // the tasks queued before it during launch have finished their background work.
        AsyncTask.SERIAL_EXECUTOR.execute(checked::countDown);
        assertTrue(checked.await(60, TimeUnit.SECONDS));
        // Lets the main looper run what those finished tasks posted, so the popup and stored
        // values are in place before the asserts.
        Device.idle();
    }

    private String versionRow() {
        main.findViewById(R.id.activity_main_tab_setting).performClick();
        Device.idle();
        ListView list = main.findViewById(R.id.fragment_setting_listview);
        // Position 5 of the settings adapter is taken as the version row; the view is built
        // straight from the adapter, so a reordered list needs this index changed.
        View row = list.getAdapter().getView(5, null, list);
        return ((TextView) row.findViewById(R.id.listitem_setting_title_textview)).getText() + " / "
                + ((TextView) row.findViewById(R.id.listitem_setting_body_textview)).getText();
    }

    @Test
    public void newerVersionOpensTheUpdatePopup() throws Exception {
        startServer(2, "2.0");
        launch();
        AlertDialog popup = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Current version: 1.0\nNewest version: 2.0\n\nA newer version is available. Update now?", shadowOf(popup).getMessage().toString());
        assertEquals("Version 1.0 / Newest version 2.0", versionRow());

        popup.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Device.idle();
        Intent market = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals(MARKET, market.getDataString());
        assertTrue(main.isFinishing());
    }

    @Test
    public void equalVersionOpensNoPopup() throws Exception {
        startServer(1, "1.0");
        launch();
        assertNull(ShadowDialog.getLatestDialog());
        // -1 would mean nothing was stored; 1 is the idx the server gave the app, so the answer
        // was read even though no popup came.
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(Device.app()).getInt("app_idx", -1));
    }

    @Test
    public void settingsTabAsksAgainWhenTheServerWasUnreachableAtStart() throws Exception {
        launch();
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals("1.0", PreferenceManager.getDefaultSharedPreferences(Device.app()).getString("version_name", null));

        startServer(2, "2.0");
        // The row reaches 2.0 only if the settings tab asks the now-running server again, since
        // the check at launch got no answer.
        Device.waitFor(() -> versionRow().endsWith("2.0"));
        assertEquals("Version 1.0 / Newest version 2.0", versionRow());
    }
}
