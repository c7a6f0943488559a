/*
 * Checks how MainActivity picks, saves and shows the SIM, and how CallUtil reports SIMs and builds
 * a video call. Device.setUp and Device.setSims decide which subscriptions the device reports,
 * while the chosen SIM is kept by DataManager and read back through getSimData. header joins the
 * carrier and number views, so each test compares one string against what the top bar shows.
 */
package ks.yang.secondsim;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.telecom.TelecomManager;
import android.telecom.VideoProfile;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ks.yang.secondsim.call.CallUtil;
import ks.yang.secondsim.call.SimInfo;
import ks.yang.secondsim.data.DataManager;
import ks.yang.secondsim.view.MainActivity;

/** The SIM header of MainActivity, and CallUtil's SIM utilities. */
@RunWith(RobolectricTestRunner.class)
public class SimTest {
    private static DataManager data() {
        return GlobalApplication.getGlobalApplicationContext().getDataManager();
    }

    private static String header(MainActivity main) {
        View carrier = main.findViewById(R.id.activity_main_carrier_textview);
        String number = ((TextView) main.findViewById(R.id.activity_main_phone_number_textview)).getText().toString();
        // The carrier label is added only while it is visible, so with no SIM the header is the
        // number text alone.
        return carrier.getVisibility() == View.VISIBLE ? ((TextView) carrier).getText() + " " + number : number;
    }

    @Test
    public void oneSimIsSavedAndShownWithTheCountryCodeReplaced() throws Exception {
        Device.setUp(Device.sim(0, "SKT", "+821011112222"));
        MainActivity main = Device.launchMain();
        // "+821011112222" is shown as "01011112222": the country code is replaced by a leading 0.
        assertEquals("SKT 01011112222", header(main));
        assertEquals(0, data().getSimData().getSimSlotIdx());
    }

    @Test
    public void twoSimsOpenTheChooserAndTheChoiceIsSaved() throws Exception {
        Device.setUp(Device.sim(0, "SKT", "+821011112222"), Device.sim(1, "KT", "+821033334444"));
        MainActivity main = Device.launchMain();
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        // Picks the second row (slot 1) and confirms it; that SIM's subscription id 2 is saved.
        chooser.getListView().performItemClick(null, 1, 1);
        chooser.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Device.idle();
        assertEquals("KT 01033334444", header(main));
        assertEquals(2, data().getSimData().getSubscriptionId());

        main.findViewById(R.id.activity_main_tab_setting).performClick();
        Device.idle();
        ListView settings = main.findViewById(R.id.fragment_setting_listview);
        // The first settings row opens the chooser again, with the saved SIM at position 1 already
        // checked.
        settings.performItemClick(null, 0, 0);
        chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(1, chooser.getListView().getCheckedItemPosition());
        chooser.getListView().performItemClick(null, 0, 0);
        chooser.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Device.idle();
        assertEquals("SKT 01011112222", header(main));
        // Builds the settings row from the adapter to check that it shows the new choice too.
        View simRow = settings.getAdapter().getView(0, null, settings);
        assertEquals("SKT 01011112222", ((TextView) simRow.findViewById(R.id.listitem_setting_body_textview)).getText().toString());
    }

    @Test
    public void noSimShowsTheNotFoundText() throws Exception {
        Device.setUp();
        MainActivity main = Device.launchMain();
        assertEquals("No SIM found", header(main));
        // With no SIM, the app also shows a toast.
        assertEquals("No SIM card found", ShadowToast.getTextOfLatestToast());

        main.findViewById(R.id.activity_main_tab_setting).performClick();
        Device.idle();
        ((ListView) main.findViewById(R.id.fragment_setting_listview)).performItemClick(null, 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Device.idle();
        assertEquals("No SIM found", header(main));
    }

    @Test
    public void aSavedSimThatNoLongerMatchesIsCleared() throws Exception {
        Device.setUp(Device.sim(0, "SKT", "+821011112222"));
        SimInfo old = CallUtil.getSimInfoList(Device.app()).get(0);
        // Saves slot 0 with a number the device does not report, then removes every SIM before
        // launch; the app must reset the saved slot to -1.
        old.setNumber("+821099998888");
        data().setSimData(old);
        Device.setSims();
        MainActivity main = Device.launchMain();
        assertEquals(-1, data().getSimData().getSimSlotIdx());
        assertEquals("No SIM found", header(main));
    }

    @Test
    public void callUtilReportsTheDevicesSims() {
        Device.setUp(Device.sim(0, "SKT", "+821011112222"), Device.sim(1, "KT", "+821033334444"));
        // Subscription ids follow slot order: slots 0 and 1 map to ids 1 and 2.
        assertArrayEquals(new int[]{1, 2}, CallUtil.getCarrierSubId(Device.app()));
        String text = CallUtil.getCarrierText(Device.app());
        // The dump holds one section per SIM with its number and slot; the assertion message
        // prints the whole text when it fails.
        assertTrue(text, text.contains("====== SKT ======") && text.contains("mobileNo : +821033334444") && text.contains("simSlotIndex : 1"));
        Device.setSims(Device.sim(1, "KT", "+821033334444"));
        // With only slot 1 left, the active SIM for calls is its subscription id 2.
        assertEquals(2, CallUtil.getActiveSimForCallM(Device.app()));
        CallUtil.videoCall(Device.app(), "0101234", 1);
        Intent call = shadowOf(Device.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The slot goes into the "simSlot" extra and the video state is bidirectional; the intent
        // is started from the application context.
        assertEquals(1, call.getIntExtra("simSlot", -1));
        assertEquals(VideoProfile.STATE_BIDIRECTIONAL, call.getIntExtra(TelecomManager.EXTRA_START_CALL_WITH_VIDEO_STATE, -1));
    }
}
