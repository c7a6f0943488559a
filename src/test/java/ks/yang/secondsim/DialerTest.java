/*
 * Robolectric tests of the dialer tab, which press its key views one by one and read back the
 * input line, the live search list and the intents it starts. Each test sets up its own SIMs
 * before launching, because the call path depends on which slot holds a SIM or whether any SIM
 * exists. The search test also stores a group and two phone contacts, so that one query matches
 * both sources and the highlight, message and call buttons can be checked.
 */
package ks.yang.secondsim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import ks.yang.secondsim.view.MainActivity;

/** The dialer tab. */
@RunWith(RobolectricTestRunner.class)
public class DialerTest {
    private MainActivity main;

    private void type(String digits) {
        for (char c : digits.toCharArray()) {
            // Maps each character to its key view: * and # by fixed ids, and digits by the
            // resource name fragment_dialer_<digit>_textview.
            int id = c == '*' ? R.id.fragment_dialer_star_textview : c == '#' ? R.id.fragment_dialer_sharp_textview
                    : main.getResources().getIdentifier("fragment_dialer_" + c + "_textview", "id", main.getPackageName());
            main.findViewById(id).performClick();
        }
    }

    private String input() {
        return ((TextView) main.findViewById(R.id.fragment_dialer_input_textview)).getText().toString();
    }

    @Test
    public void digitsSearchGroupsAndPhoneContactsWithTheMatchHighlighted() throws Exception {
        Device.setUp(Device.sim(0, "SKT", "+821011112222"));
        Device.contactsProvider();
        Device.addPhoneContact(1, "Kim", "010-5555-1234", "+821055551234", 2);
        Device.addPhoneContact(2, "Lee", "010-7777-8888", "+821077778888", 2);
        main = Device.launchMain();
        Device.addGroup("Work", "Park", "01099991234");

        type("*#1");
        assertEquals("*#1", input());
        main.findViewById(R.id.fragment_dialer_back_layout).performClick();
        main.findViewById(R.id.fragment_dialer_back_layout).performClick();
        main.findViewById(R.id.fragment_dialer_back_layout).performClick();
        // Each back press removes one character, so three presses clear "*#1".
        assertEquals("", input());

        type("1234");
        ListView list = main.findViewById(R.id.fragment_dialer_num_search_listview);
        assertEquals(View.VISIBLE, list.getVisibility());
        // "1234" matches Park 01099991234 and Kim 01055551234 but not Lee, with the group row
        // listed first.
        assertEquals(2, list.getAdapter().getCount());
        // The adapter's cursor is taken now so that the clear step below can be shown to close it.
        Cursor groups = ReflectionHelpers.getField(list.getAdapter(), "cursor");
        View group = list.getAdapter().getView(0, null, list);
        View phone = list.getAdapter().getView(1, null, list);
        assertEquals("Park", ((TextView) group.findViewById(R.id.listitem_dialer_contact_search_name_textview)).getText().toString());
        assertEquals("Kim", ((TextView) phone.findViewById(R.id.listitem_dialer_contact_search_name_textview)).getText().toString());
        // Phone.TYPE 2 is shown as Mobile.
        assertEquals("Mobile", ((TextView) phone.findViewById(R.id.listitem_dialer_contact_search_type_textview)).getText().toString());
        Spanned number = (Spanned) ((TextView) phone.findViewById(R.id.listitem_dialer_contact_search_number_textview)).getText();
        assertEquals("01055551234", number.toString());
        ForegroundColorSpan span = number.getSpans(0, number.length(), ForegroundColorSpan.class)[0];
        // The span covers the match: in "01055551234" the digits "1234" sit at indices 7 to 10, so
        // the span runs from 7 to an exclusive end of 11.
        assertEquals(7, number.getSpanStart(span));
        assertEquals(11, number.getSpanEnd(span));

        phone.findViewById(R.id.listitem_dialer_contact_search_msg_layout).performClick();
        assertEquals("vnd.android-dir/mms-sms", shadowOf(main).getNextStartedActivity().getType());
        phone.findViewById(R.id.listitem_dialer_contact_search_call_layout).performClick();
        // The call button asks first, in a popup titled with the contact's name.
        AlertDialog callPopup = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Kim", shadowOf(callPopup).getTitle().toString());
        callPopup.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Device.idle();
        assertEquals("tel:01055551234", shadowOf(main).getNextStartedActivity().getDataString());

        // A long press clears the whole input, hides the list and closes its cursor.
        main.findViewById(R.id.fragment_dialer_back_layout).performLongClick();
        assertEquals("", input());
        assertEquals(View.GONE, list.getVisibility());
        assertTrue(groups.isClosed());
    }

    @Test
    public void callButtonCallsWithTheSavedSim() throws Exception {
        // The only SIM is in slot 1, and the call intent carries that slot.
        Device.setUp(Device.sim(1, "KT", "+821033334444"));
        main = Device.launchMain();
        type("01012345678");
        main.findViewById(R.id.fragment_dialer_call_layout).performClick();
        Intent call = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:01012345678", call.getDataString());
        assertEquals(1, call.getIntExtra("com.android.phone.extra.slot", -1));

        main.findViewById(R.id.fragment_dialer_back_layout).performLongClick();
        type("*#21#");
        main.findViewById(R.id.fragment_dialer_call_layout).performClick();
        // The whole "*#21#" comes back as the scheme-specific part, so the # characters are not
        // cut off as a URI fragment.
        assertEquals("*#21#", shadowOf(main).getNextStartedActivity().getData().getSchemeSpecificPart());
    }

    @Test
    public void callButtonWithoutSimShowsTheNoSimPopup() throws Exception {
        // No SIMs are installed at all.
        Device.setUp();
        main = Device.launchMain();
        type("0101");
        main.findViewById(R.id.fragment_dialer_call_layout).performClick();
        AlertDialog popup = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("No SIM card found", shadowOf(popup).getMessage().toString());
        // Only the popup appears, and no call intent is started.
        assertTrue(shadowOf(main).getNextStartedActivity() == null);
    }
}
